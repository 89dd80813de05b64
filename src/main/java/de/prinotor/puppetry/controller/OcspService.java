/*
 * Builds a signed OCSP response for a single certificate on request. requestStatus first checks
 * the connector's online flag in PuppetryConfig. It then takes the human CA certificate and key
 * pair from CardCertificateService, derives the certificate's status with issuedBy, and signs a
 * BasicOCSPResp with the CA key, naming the CA as responder and attaching its certificate. While
 * offline, and whenever the response cannot be built, requestStatus returns null instead of
 * throwing.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.PuppetryConfig;

import java.security.KeyPair;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OCSP responder of the simulated infrastructure: while the connector is online it answers
 * for the certificates of the human CA, "good" for those the CA issued and "unknown" for others.
 */
public class OcspService {

    private static final Logger LOG = LoggerFactory.getLogger(OcspService.class);

    private final PuppetryConfig config;
    /**
     * Source of the CA certificate and key pair, fetched anew for every request.
     */
    private final CardCertificateService certificateService;

    public OcspService(PuppetryConfig config, CardCertificateService certificateService) {
        this.config = config;
        this.certificateService = certificateService;
    }

    /**
     * @return whether the responder can be reached, i.e. the connector is online
     */
    public boolean isOnline() {
        // Read from the configuration on every call, so switching the connector offline takes
        // effect on the next request.
        return config.getConnectorConfig().isOnline();
    }

    /**
     * @return the responder's answer for the certificate, or null while offline or when no answer
     *         can be built
     * @throws ConnectorException if the CA's key or certificate cannot be read
     */
    public BasicOCSPResp requestStatus(X509CertificateHolder certificate) throws ConnectorException {
        if (!isOnline()) {
            return null;
        }
        try {
            final X509Certificate caCertificate = certificateService.getHumanCaCertificate();
            final KeyPair caKeys = certificateService.getHumanCaKeyPair();
            final X509CertificateHolder caHolder = new JcaX509CertificateHolder(caCertificate);
            final DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();

            // Identifies the answered certificate by the CA's name and key hashed with SHA-1, plus
            // the serial number of the requested certificate.
            final CertificateID id = new CertificateID(digests.get(CertificateID.HASH_SHA1), caHolder,
                    certificate.getSerialNumber());
            // GOOD only when issuedBy confirms both the CA's name and its signature; any other
            // certificate is answered UNKNOWN, never revoked.
            final CertificateStatus status = issuedBy(certificate, caHolder) ? CertificateStatus.GOOD : new UnknownStatus();

            // The responder is identified by the CA's subject name, so the CA signs its own
            // answers.
            final BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(
                    new RespID(caHolder.getSubject()));
            builder.addResponse(id, status);
            // Signs with SHA256withRSA, which needs an RSA CA key, and stamps the current time as
            // the production time.
            return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()),
                    new X509CertificateHolder[] { caHolder }, new Date());
        } catch (RuntimeException | OperatorCreationException | OCSPException | CertificateEncodingException e) {
            // Logs the requested certificate's subject and returns null, the same result as
            // offline.
            LOG.error("Could not answer the OCSP request for [{}]", certificate.getSubject(), e);
            return null;
        }
    }

    private static boolean issuedBy(X509CertificateHolder certificate, X509CertificateHolder ca) {
        // Comparing names first skips signature verification for certificates issued by anyone
        // else.
        if (!certificate.getIssuer().equals(ca.getSubject())) {
            return false;
        }
        try {
            final ContentVerifierProvider verifier = new JcaContentVerifierProviderBuilder().build(ca);
            return certificate.isSignatureValid(verifier);
        } catch (Exception e) {
            // Any failure while building the verifier or checking the signature counts as "not
            // issued", which results in UNKNOWN.
            return false;
        }
    }

}
