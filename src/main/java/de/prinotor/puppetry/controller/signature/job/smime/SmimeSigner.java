/*
 * Adds a detached S/MIME signature to an existing email. sign parses the EML bytes and moves the
 * message's current content and content type into a body part. It signs that part with
 * SHA256withRSA using the key and the first certificate, then replaces the message content with
 * the resulting multipart/signed. The whole message is serialized back to bytes, and headers
 * outside the content stay on the message.
 */
package de.prinotor.puppetry.controller.signature.job.smime;

import de.prinotor.puppetry.controller.mail.MailMessageUtil;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lombok.SneakyThrows;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMEToolkit;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeSigner {

    private final static Logger logger = LoggerFactory.getLogger(SmimeSigner.class);

    private final PrivateKey privateKey;
    /**
     * Only certificates[0] goes into the signer info, so index 0 must be the certificate belonging
     * to privateKey. An empty array makes sign throw ArrayIndexOutOfBoundsException.
     */
    private final X509Certificate[] certificates;

    public SmimeSigner(PrivateKey privateKey, X509Certificate[] certificates) {
        this.privateKey = Objects.requireNonNull(privateKey);
        this.certificates = Objects.requireNonNull(certificates);
    }

    @SneakyThrows
    public byte[] sign(byte[] smimeData)
    {
        final MimeMessage message = MailMessageUtil.parseEml(smimeData);

        final SMIMEToolkit kit = new SMIMEToolkit(new BcDigestCalculatorProvider());

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final MimeBodyPart body = new MimeBodyPart();
            // Copying the content and its type into a fresh part makes the original body, with its
            // own Content-Type, the signed first part of the multipart/signed.
            body.setContent(message.getContent(), message.getContentType());
            final MimeMultipart signedBody = kit.sign(
                    body,
                    new JcaSimpleSignerInfoGeneratorBuilder()
                            .setProvider(new BouncyCastleProvider())
                            .build("SHA256withRSA", this.privateKey, this.certificates[0]));
            message.setContent(signedBody, signedBody.getContentType());
            // saveChanges refreshes headers such as Content-Type from the new multipart before
            // writeTo. Without it the written headers could still describe the old body.
            message.saveChanges();
            message.writeTo(out);
            return out.toByteArray();
        } catch (CertificateEncodingException | MessagingException | SMIMEException | OperatorCreationException | IOException e) {
            logger.error("Fehler beim Signieren der  MIME Message", e);
            throw new ConnectorException(ConError.E4001_INTERNAL, "Fehler beim Signieren", e);
        }
    }

}
