package de.prinotor.dranovia.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attributes;
import org.bouncycastle.cms.CMSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.prinotor.commons.crypt.cms.CmsUtils;
import de.prinotor.commons.lang.io.StreamUtils;
import de.prinotor.commons.validate.Validator2;

/**
 * Produces CMS signed data for a MIME part with the held certificate and key, and verifies signed
 * data, returning the content it carries.
 */
public class SmimeSigner implements SmimeSignature {
  private static final Logger LOG = LoggerFactory.getLogger(SmimeSigner.class);

  private static final String SIGNED_CONTENT_TYPE =
      "application/pkcs7-mime; name=\"smime.p7m\"; " +
          "smime-type=signed-data";

  private final X509Certificate certificate;
  private final PrivateKey privateKey;

  public SmimeSigner(final X509Certificate certificate,
                     final PrivateKey privateKey) {
    this.certificate = certificate;
    this.privateKey = privateKey;
  }

  /**
   * Leaves certificate and key null: verify still works, but sign fails its null checks.
   */
  public SmimeSigner() {
    this.certificate = null;
    this.privateKey = null;
  }

  @Override
  public MimePart sign(final MimePart document,
                       final boolean isDetachedSignature,
                       final Map<Address, X509Certificate> recipients) {
    // Checked before the try block, so a missing certificate or key is reported by the validator,
    // not wrapped in SmimeSignException.
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(certificate,
        "AUT certificate must not be null");
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(privateKey,
        "AUT private key must not be null");
    try {
      // Write document to output stream(to be signed)
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      document.writeTo(outputStream);

      // create the recipient attributes
      final ASN1EncodableVector recipientAttributes =
          new ASN1EncodableVector();
      // The recipient map is attached as attributes here too, the same way the encrypter attaches
      // it.
      recipientAttributes.add(CmsAttributes.forRecipients(recipients));

      final byte[] signedContent =
          CmsUtils.sign(outputStream.toByteArray(),
              isDetachedSignature,
              certificate,
              privateKey,
              new Attributes(recipientAttributes));

      final MimeBodyPart signedData = new MimeBodyPart();
      signedData.setContent(signedContent, SIGNED_CONTENT_TYPE);
      signedData.addHeader("Content-Type", SIGNED_CONTENT_TYPE);
      signedData.addHeader("Content-Disposition",
          "attachment; filename=\"smime.p7m\"");
      signedData.addHeader("Content-Description",
          "S/MIME Cryptographic Signed Data");
      signedData.addHeader("Content-Transfer-Encoding", "base64");

      return signedData;
    } catch (final Exception e) {
      // Every failure is rethrown as the unchecked SmimeSignException, with the cause kept.
      // CmsUtils throws its BC and certificate exceptions undeclared, so they are caught here as
      // Exception.
      LOG.error("Unable to sign message. Reason: " + e.getMessage(), e);
      throw new SmimeSignException("Unable to sign message.", e);
    }
  }

  @Override
  public MimePart verify(final MimePart signedDocument,
                         final boolean isDetachedSignature) {
    try {
      // Write signed document to output stream
      final ByteArrayOutputStream signedOutputStream =
          new ByteArrayOutputStream();
      // getInputStream yields the decoded body, so the CMS bytes arrive without MIME headers or
      // base64.
      StreamUtils
          .copy(signedDocument.getInputStream(), signedOutputStream);
      final byte[] signedBytes = signedOutputStream.toByteArray();

      final ByteArrayOutputStream documentOutputStream =
          new ByteArrayOutputStream();
      // The extracted content must itself be a full MIME part, because it is parsed into a
      // MimeBodyPart below.
      // The content is extracted even from a signature that does not verify, so the result decides.
      if (!CmsUtils.verifyAndExtract(signedBytes, documentOutputStream)) {
        throw new CMSException("Signature does not verify.");
      }
      final byte[] doc = documentOutputStream.toByteArray();

      return new MimeBodyPart(new ByteArrayInputStream(doc));
    } catch (final Exception e) {
      // A NullPointerException is wrapped the same way, so callers see only
      // SmimeSignException.
      LOG.error("Unable to verify message. Reason: " + e.getMessage(), e);
      throw new SmimeSignException("Unable to verify message.", e);
    }
  }

}
