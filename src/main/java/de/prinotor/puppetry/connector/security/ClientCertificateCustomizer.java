/*
 * Hooks a client-certificate check into Jetty's TLS request handling. After the standard
 * customisation has stored the peer chain on the request, the chain is validated with the given
 * ConnectorTlsHelper, and a rejected chain fails the request with HTTP 400.
 */
package de.prinotor.puppetry.connector.security;

import de.prinotor.puppetry.controller.ConnectorTlsHelper;
import de.prinotor.puppetry.controller.security.CertificateChainValidator;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.http.BadMessageException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;

public class ClientCertificateCustomizer
        extends SecureRequestCustomizer {

    private final ConnectorTlsHelper certificateValidator;

    public ClientCertificateCustomizer(ConnectorTlsHelper certValidator) {
        super();
        this.certificateValidator = certValidator;
    }

    @Override
    public void customize(SSLEngine sslEngine, Request request) {
        // This must run first, since it sets the certificate attribute that is read below.
        super.customize(sslEngine, request);

        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

        try {
            CertificateChainValidator.validateChain(certs, certificateValidator);
        } catch (CertificateException e) {
            // Turning the checked exception into BadMessageException makes Jetty answer with a 400
            // response.
            throw new BadMessageException(400, "Used Certificate is not valid", e);
        }
    }
}
