/*
 * Accepts a peer certificate chain only if its first certificate maps to at least one client
 * configuration, and registers the matching configurations with ClientSessions as a side effect of
 * validation.
 */
package de.prinotor.puppetry.controller.security;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.ClientSessions;
import de.prinotor.puppetry.controller.ConnectorTlsHelper;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CertificateChainValidator {

    /**
     * No constants: the enum only holds the static method and cannot be instantiated.
     */
    ;

    private static final Logger logger = LoggerFactory.getLogger(CertificateChainValidator.class);

    public static void validateChain(final X509Certificate[] x509CertificateChain, final ConnectorTlsHelper clientConfigs)
            throws CertificateException {
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(x509CertificateChain);

        final CertificateWrapper certificate;
        // Conversion failures become an unchecked IllegalArgumentException, not a
        // CertificateException, so callers that catch only CertificateException let them pass
        // through.
        try {
            certificate = CertificateWrapper.fromCertificate(x509CertificateChain[0]);
        } catch (RuntimeException e) {
            logger.error("The certificate in the chain [{}] can not be processed.", x509CertificateChain[0], e);
            throw new IllegalArgumentException("The certificate in the chain can not be processed.", e);
        }

        logger.debug("Check certificate [{}]", x509CertificateChain[0].getSubjectDN().getName());
        final List clients = clientConfigs.findClientsByCertificate(certificate);
        // Any non-empty match list accepts the certificate, and every matching configuration is
        // registered, not just the first.
        if (clients.size() > 0) {
            ClientSessions.register(clients);
            logger.trace("The certificate [{}] is valid", x509CertificateChain[0]);
        } else {
            throw new CertificateException("Certificate [" + certificate.getSubjectPrincipal().getName() + "] ist not assignable to a client configuration.");
        }

    }
}
