/*
 * Wraps an outgoing MimeMessage into a signed, then encrypted S/MIME message, and unwraps incoming
 * ones in the reverse order, decrypting before verifying. VERSION_HEADER marks a processed
 * message: signAndEncrypt returns a message that has it untouched, and decryptAndVerify returns a
 * message without it untouched. Signing and encryption go to the injected SmimeSignature and
 * SmimeEncryption. Each result is serialized and reparsed into a MimeMessage bound to the original
 * session. @SneakyThrows lets checked mail and IO exceptions escape undeclared.
 */
package de.prinotor.dranovia.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.prinotor.commons.validate.Validator2;

public class SmimeMessageProcessor {
  private static final String VERSION_HEADER = "X-KOM-LE-Version";

  private static final Logger LOG =
      LoggerFactory.getLogger(SmimeMessageProcessor.class);
  private final SmimeSignature signer;
  private final SmimeEncryption encrypter;

  public SmimeMessageProcessor(final SmimeSignature signer,
                               final SmimeEncryption encrypter) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(signer);
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(encrypter);
    this.signer = signer;
    this.encrypter = encrypter;
  }

  @SneakyThrows
  public MimeMessage signAndEncrypt(final MimeMessage message,
                                    final X509Certificate sender,
                                    final Map<Address, X509Certificate>
                                        recipients) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(message);
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(sender);
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(recipients);
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(recipients.size() > 0);
    // Already signed and encrypted?
    if (message.getHeader(VERSION_HEADER, null) != null) {
      return message;
    }

    // Copies the map so the caller's recipients stay unchanged when the sender is added.
    final Map<Address, X509Certificate> allRecipients =
        new HashMap<Address, X509Certificate>();
    allRecipients.putAll(recipients);

    // getSender reads the Sender header, not From; without that header no sender certificate is
    // added.
    final Address senderAddress = message.getSender();
    if (senderAddress != null) {
      // Recipient is sender?
      if (!allRecipients.containsKey(senderAddress)) {
        // Added only when the address is not already a recipient, so an existing certificate for
        // it is kept. The sender's certificate then joins the encryption recipients.
        allRecipients.put(senderAddress, sender);
      }
    }

    // The original message becomes the message/rfc822 content of a fresh message, so all its
    // headers, the real Subject included, are signed and encrypted with it.
    final MimeMessage cleanMessage = new MimeMessage(message.getSession());
    cleanMessage.addHeader("Content-Type", "message/rfc822");
    cleanMessage.setContent(message, "message/rfc822");

    // Signs with a detached signature before encrypting; decryptAndVerify undoes the steps in
    // reverse.
    final MimePart signedMessage =
        signer.sign(cleanMessage, true, allRecipients);
    final MimePart signedAndEncryptedMessage =
        encrypter.encrypt(signedMessage, allRecipients);

    final Session session = message.getSession();
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    signedAndEncryptedMessage.writeTo(outputStream);
    final MimeMessage encryptedMessage =
        new MimeMessage(session, new ByteArrayInputStream(outputStream
            .toByteArray()));

    // Copies every outer header except the content headers set by the encrypter and Message-ID.
    // Subject is copied too but is replaced below.
    for (@SuppressWarnings("unchecked") final Enumeration<String> i =
        message.getNonMatchingHeaderLines(new String[] {"Content-Type",
            "Content-Transfer-Encoding", "Content-Disposition",
            "Content-Description", "Message-ID"}); i
        .hasMoreElements();) {
      encryptedMessage.addHeaderLine(i.nextElement());
    }

    encryptedMessage.setHeader(VERSION_HEADER, "1.0");
    encryptedMessage.setSubject("KOM-LE-Nachricht");
    encryptedMessage.saveChanges();

    return encryptedMessage;
  }

  @SneakyThrows
  public MimeMessage decryptAndVerify(final MimeMessage message) {
    // Not encrypted at all?
    if (message.getHeader(VERSION_HEADER, null) == null) {
      return message;
    }

    final MimePart decrypted = encrypter.decrypt(message);
    // Serialize the decrypted part once; the output is discarded
    decrypted.writeTo(new ByteArrayOutputStream());
    // Uses the detached flag true, matching the flag used when signing.
    final MimePart signatureVerifiedMessage = signer.verify(decrypted, true);
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    signatureVerifiedMessage.writeTo(outputStream);
    return new MimeMessage(message.getSession(), new ByteArrayInputStream(
        outputStream.toByteArray()));
  }
}
