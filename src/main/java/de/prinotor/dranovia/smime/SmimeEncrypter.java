/*
 * Turns a MIME part into an S/MIME enveloped-data body part for a set of recipients, and reverses
 * that with the holder's own certificate and private key. encrypt serializes the whole part and
 * encrypts it with CmsUtils to every recipient certificate, adding an attribute built by
 * CmsAttributes. decrypt reads the part's decoded content, decrypts it and parses the plaintext
 * back into a MimeBodyPart. Only decrypt uses the certificate and key, so an instance from the
 * no-argument constructor can encrypt but not decrypt.
 */
package de.prinotor.dranovia.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.prinotor.commons.crypt.cms.CmsUtils;
import de.prinotor.commons.lang.io.StreamUtils;
import de.prinotor.commons.validate.Validator2;

public class SmimeEncrypter implements SmimeEncryption {
  private static final Logger LOG =
      LoggerFactory.getLogger(SmimeEncrypter.class);

  /**
   * Used both as the MIME type passed to setContent and as an explicit Content-Type header on the
   * result.
   */
  private static final String ENCRYPTED_CONTENT_TYPE =
      "application/pkcs7-mime; name=\"smime.p7m\"; " +
          "smime-type=enveloped-data";

  private final X509Certificate certificate;
  private final PrivateKey privateKey;

  public SmimeEncrypter(final X509Certificate certificate,
                        final PrivateKey privateKey) {
    this.certificate = certificate;
    this.privateKey = privateKey;
  }

  /**
   * Leaves certificate and key null, so decrypt fails its validator check before doing any work.
   */
  public SmimeEncrypter() {
    this.certificate = null;
    this.privateKey = null;
  }

  @Override
  public MimePart encrypt(final MimePart document,
                          final Map<Address, X509Certificate> recipients) {
    try {
      // Write document to output stream(to be encrypted)
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // writeTo emits headers and content, so the encrypted plaintext is a complete MIME part,
      // which decrypt later parses back.
      document.writeTo(outputStream);

      // store all recipient certificates in a list
      final List<X509Certificate> encryptionCertificateList =
          new ArrayList<X509Certificate>();
      // One list entry per map value, so a certificate mapped to two addresses is added twice.
      // This method does not reject an empty map; SmimeMessageProcessor does that before calling.
      encryptionCertificateList.addAll(recipients.values());

      // create the recipient attributes
      final ASN1EncodableVector recipientAttributes =
          new ASN1EncodableVector();
      recipientAttributes.add(CmsAttributes.forRecipients(recipients));

      final byte[] encryptedContent = CmsUtils.encrypt(
          outputStream.toByteArray(),
          encryptionCertificateList,
          new Attributes(recipientAttributes));

      final MimeBodyPart encryptedData = new MimeBodyPart();
      encryptedData.setContent(encryptedContent, ENCRYPTED_CONTENT_TYPE);
      encryptedData.addHeader("Content-Type", ENCRYPTED_CONTENT_TYPE);
      encryptedData.addHeader("Content-Disposition",
          "attachment; filename=\"smime.p7m\"");
      encryptedData.addHeader("Content-Description",
          "S/MIME Encrypted Message");
      encryptedData.addHeader("Content-Transfer-Encoding", "base64");

      return encryptedData;
    } catch (final Exception e) {
      // All failures surface as the unchecked SmimeEncryptException, with the cause kept.
      // CmsUtils throws its BC and certificate exceptions undeclared, so they are caught here as
      // Exception.
      LOG.error("Unable to encrypt document. Reason: " + e.getMessage(), e);
      throw new SmimeEncryptException("Unable to encrypt document.", e);
    }
  }

  @Override
  public MimePart decrypt(final MimePart document) {
    // Checked before the try block, so a missing certificate or key is reported by the validator,
    // not wrapped in SmimeEncryptException.
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(certificate,
        "ENC certificate must not be null");
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(privateKey,
        "ENC private key must not be null");
    try {
      // Write document to output stream(to be decrypted)
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // getInputStream yields the content with its transfer encoding removed and without headers,
      // so CmsUtils receives the raw CMS bytes.
      StreamUtils.copy(document.getInputStream(), outputStream);

      final byte[] decryptedContent =
          CmsUtils.decrypt(outputStream.toByteArray(), certificate, privateKey);

      final ByteArrayInputStream inputStream =
          new ByteArrayInputStream(decryptedContent);

      // The decrypted bytes are parsed as headers plus body, matching what encrypt serialized.
      return new MimeBodyPart(inputStream);
    } catch (final Exception e) {
      LOG.error("Unable to decrypt document. Reason: " + e.getMessage(), e);
      throw new SmimeEncryptException("Unable to decrypt document.", e);
    }
  }

}
