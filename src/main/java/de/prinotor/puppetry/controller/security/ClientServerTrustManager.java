/*
 * Trust manager for both TLS roles that decides trust solely through CertificateChainValidator,
 * which looks up the peer's first certificate among the client configurations. On rejection it
 * reports an error naming that certificate's subject DN to the CallLogController and then
 * rethrows, so each refused handshake also leaves a log entry. It advertises no acceptable
 * issuers.
 */
package de.prinotor.puppetry.controller.security;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.CallLogController;
import de.prinotor.puppetry.controller.ConnectorTlsHelper;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientServerTrustManager
        implements X509TrustManager {

    private static final Logger logger = LoggerFactory.getLogger(ClientServerTrustManager.class);

    private final ConnectorTlsHelper clientConfigs;
    private final CallLogController errorReporter;
    /**
     * Zero-length array shared by all calls; an empty array has no elements that could be changed,
     * so returning the same instance each time is harmless.
     */
    private static final X509Certificate[] noIssuers = new X509Certificate[0];

    public ClientServerTrustManager(final ConnectorTlsHelper aClientConfigs, final CallLogController aErrorReporter) {
        clientConfigs = aClientConfigs;
        errorReporter = aErrorReporter;
    }

    @Override
    public final void checkClientTrusted(final X509Certificate[] x509Certificate, final String authType)
            throws CertificateException {
        // Only CertificateException is reported; any other exception from verifyChain propagates
        // without an error report.
        try {
            verifyChain(x509Certificate, authType);
        } catch (CertificateException e) {
            final String certificateCN = x509Certificate[0].getSubjectDN().getName();
            errorReporter.reportError(Formatter.format("Client-Zertifikat [{}] konnte keinem Mandanten zugeordnet werden. Die Anfrage wurde abgewiesen.", new Object[]{certificateCN}));
            throw e;
        }
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType)
            throws CertificateException {
        try {
            verifyChain(x509Certificates, authType);
        } catch (CertificateException e) {
            final String certificateCN = x509Certificates[0].getSubjectDN().getName();
            errorReporter.reportError(Formatter.format("Server-Zertifikat [{}] konnte keinem Mandanten zugeordnet werden. Die Anfrage wurde abgewiesen.", new Object[]{certificateCN}));
            throw e;
        }
    }

    /**
     * The null checks run before delegation; authType is required here but plays no further part
     * in the validation.
     */
    private final void verifyChain(final X509Certificate[] x509CertificateChain, final String authType)
            throws CertificateException {
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(x509CertificateChain);
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(authType);

        CertificateChainValidator.validateChain(x509CertificateChain, clientConfigs);
    }

    /**
     * With an empty list, a server that requests a client certificate names no certificate
     * authorities, which leaves the client free to choose any certificate.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return noIssuers;
    }

}
