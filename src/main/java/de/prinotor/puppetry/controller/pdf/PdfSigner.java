/*
 * Produces a PAdES baseline-B enveloped signature over a PDF held in memory. sign has
 * openTokenConnection pack the key and chain into an in-memory PKCS#12 store and open it as a DSS
 * signature token. It then runs the DSS three-step flow: compute the data to be signed, sign it
 * with the token, and let the PAdES service embed the value into the document. The token is closed
 * by try-with-resources at the end of each call, so every sign call builds and discards its own
 * store.
 */
package de.prinotor.puppetry.controller.pdf;

import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.connection.ConError;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfSigner {

    private static final Logger logger = LoggerFactory.getLogger(PdfSigner.class);

    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public PdfSigner(PrivateKey privateKey, X509Certificate[] certificateChain) {
        // Objects.requireNonNull makes a null key or chain fail here with NullPointerException,
        // not later inside sign.
        this.privateKey = Objects.requireNonNull(privateKey);
        this.certificateChain = Objects.requireNonNull(certificateChain);
    }

    @SneakyThrows
    public byte[] sign(byte[] pdfData) {
        final DSSDocument document = new InMemoryDocument(pdfData);

        try (SignatureTokenConnection signingToken = openTokenConnection()) {
            // Takes the first key entry of the store built from this signer's single key; an empty
            // key list would throw IndexOutOfBoundsException. This local shadows the privateKey
            // field.
            final DSSPrivateKeyEntry privateKey = signingToken.getKeys().get(0);

            // Preparing parameters for the PAdES signature
            final PAdESSignatureParameters parameters = new PAdESSignatureParameters();

            parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
            parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
            parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
            // The signing certificate and chain are read back from the token entry, that is, as
            // stored in the PKCS#12 store, not taken from the certificateChain field.
            parameters.setSigningCertificate(privateKey.getCertificate());
            parameters.setCertificateChain(privateKey.getCertificateChain());

            final CommonCertificateVerifier verifier = new CommonCertificateVerifier();

            final PAdESService service = new PAdESService(verifier);

            // getDataToSign and signDocument receive the same document and parameters object, so
            // the value signed in between matches what gets embedded.
            final ToBeSigned dataToSign = service.getDataToSign(document, parameters);
            // The token digests the data with the SHA-256 set in the parameters and signs with the
            // entry's key.
            final SignatureValue signatureValue = signingToken.sign(dataToSign, parameters.getDigestAlgorithm(), privateKey);
            final DSSDocument signedDocument = service.signDocument(document, parameters, signatureValue);

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            signedDocument.writeTo(out);
            return out.toByteArray();
        } catch (IOException | KeyStoreException e) {
            logger.error("Fehler beim Signieren des PDF´s", e);
            throw new ConnectorException(ConError.E4001_INTERNAL, "Fehler beim Signieren", e);
        }
    }

    /**
     * Builds a PKCS#12 blob from the chain and key and opens it with
     * AuthenticationData.STORE_PASS. Loading only succeeds if that password matches the one the
     * store was created with.
     */
    private SignatureTokenConnection openTokenConnection() throws KeyStoreException, IOException {
        final byte[] pkcs12 = KeyStoreUtils.createPkcs12(certificateChain, privateKey);
        final ByteArrayInputStream pkcsStream = new ByteArrayInputStream(pkcs12);
        final KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(AuthenticationData.STORE_PASS);
        return new Pkcs12SignatureToken(pkcsStream, password);
    }

}
