/*
 * Exercises SmimeMessageProcessor with two setups. The sender processor holds the sender's signing
 * key and an encrypter built without a key; the recipient processor holds a signer built without a
 * key and an encrypter with the recipient's key. keys makes both key pairs and self-signed
 * certificates once. One test runs the full sign, encrypt, decrypt and verify round trip. The
 * other changes one byte of the signed data inside the envelope, encrypts it again and expects
 * SmimeSignException.
 */
package de.prinotor.dranovia.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * KOM-LE message protection: sign, then encrypt for all recipients; the recipient decrypts and
 * verifies.
 */
class SmimeMessageProcessorTest {

  /**
   * One Session with empty properties builds the test message and parses the rewrapped bytes;
   * nothing is sent through it.
   */
  private static final Session SESSION = Session.getInstance(new Properties());

  private static KeyPair senderKeys;
  private static X509Certificate senderCert;
  private static KeyPair recipientKeys;
  private static X509Certificate recipientCert;

  @BeforeAll
  static void keys() throws Exception {
    // registered at start-up by Starter, as CmsUtils needs it
    Security.addProvider(new BouncyCastleProvider());
    senderKeys = keyPair();
    senderCert = certificate("CN=Praxis Sender", senderKeys);
    recipientKeys = keyPair();
    recipientCert = certificate("CN=Praxis Empfaenger", recipientKeys);
  }

  @Test
  void recipientDecryptsAndVerifiesTheSignedMessage() throws Exception {
    final MimeMessage protectedMessage = senderProcessor().signAndEncrypt(message(), senderCert, recipients());

    // signAndEncrypt sets this version header and replaces the outer subject; the original subject
    // survives only inside the encrypted content.
    assertEquals("1.0", protectedMessage.getHeader("X-KOM-LE-Version", null));
    assertEquals("KOM-LE-Nachricht", protectedMessage.getSubject());

    final MimeMessage received = recipientProcessor().decryptAndVerify(protectedMessage);
    // the original message travels as message/rfc822, its own headers included
    final MimeMessage original = (MimeMessage) received.getContent();
    assertEquals("Arztbrief", original.getSubject());
    assertEquals("Befund anbei", ((String) original.getContent()).trim());
  }

  @Test
  void messageChangedAfterSigningIsRejected() throws Exception {
    final MimeMessage protectedMessage = senderProcessor().signAndEncrypt(message(), senderCert, recipients());
    // the recipient opens the envelope and finds the signed data, in which one byte is changed
    final MimePart signed = new SmimeEncrypter(recipientCert, recipientKeys.getPrivate()).decrypt(protectedMessage);
    final byte[] cms = signed.getInputStream().readAllBytes();
    final byte[] text = "Befund anbei".getBytes(StandardCharsets.US_ASCII);
    // The body text must appear as plain bytes inside the signed data; indexOf fails the test if
    // it does not.
    final int at = indexOf(cms, text);
    // The first byte of "Befund" becomes lower case, so the CMS structure still parses but the
    // signed content no longer matches its signature.
    cms[at] = 'b';
    final MimeBodyPart changed = new MimeBodyPart();
    // Marked as signed-data and sent base64-encoded, like the part that was decrypted.
    changed.setContent(cms, "application/pkcs7-mime; smime-type=signed-data");
    changed.addHeader("Content-Transfer-Encoding", "base64");
    // Encrypted again for the same recipients and given the original version header, so that only
    // the signature check can reject it.
    final MimeMessage forged = wrap(new SmimeEncrypter().encrypt(changed, recipients()), protectedMessage);

    assertThrows(SmimeSignException.class, () -> recipientProcessor().decryptAndVerify(forged));
  }

  private static SmimeMessageProcessor senderProcessor() {
    // The sender signs with its own certificate and key; an encrypter built without a key only
    // needs the recipients' certificates.
    return new SmimeMessageProcessor(new SmimeSigner(senderCert, senderKeys.getPrivate()), new SmimeEncrypter());
  }

  private static SmimeMessageProcessor recipientProcessor() {
    // The recipient needs no signing key to verify, but needs its private key to decrypt.
    return new SmimeMessageProcessor(new SmimeSigner(),
        new SmimeEncrypter(recipientCert, recipientKeys.getPrivate()));
  }

  private static Map<Address, X509Certificate> recipients() throws Exception {
    // One recipient whose address maps to the recipient certificate used for encryption.
    return Map.of(new InternetAddress("empfaenger@praxis.kim.telematik"), recipientCert);
  }

  private static MimeMessage message() throws Exception {
    final MimeMessage message = new MimeMessage(SESSION);
    message.setFrom(new InternetAddress("sender@praxis.kim.telematik"));
    message.setSender(new InternetAddress("sender@praxis.kim.telematik"));
    message.setRecipient(RecipientType.TO, new InternetAddress("empfaenger@praxis.kim.telematik"));
    message.setSubject("Arztbrief");
    message.setText("Befund anbei");
    // saveChanges fills derived headers such as Message-ID and MIME-Version before the message is
    // signed.
    message.saveChanges();
    return message;
  }

  /** The encrypted part as a KOM-LE message, headers taken from the given one. */
  private static MimeMessage wrap(final MimePart encrypted, final MimeMessage headers) throws Exception {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Writing the part out and parsing it back gives a standalone MimeMessage whose headers come
    // from the encrypted part.
    encrypted.writeTo(bytes);
    final MimeMessage message = new MimeMessage(SESSION, new ByteArrayInputStream(bytes.toByteArray()));
    // The version header is copied from the given message, so the forged message looks like the
    // real one.
    message.setHeader("X-KOM-LE-Version", headers.getHeader("X-KOM-LE-Version", null));
    return message;
  }

  private static int indexOf(final byte[] data, final byte[] part) {
    // Tries every start position in turn and returns the first match.
    for (int i = 0; i <= data.length - part.length; i++) {
      if (Arrays.areEqual(Arrays.copyOfRange(data, i, i + part.length), part)) {
        return i;
      }
    }
    throw new AssertionError("signed text not found");
  }

  private static KeyPair keyPair() throws Exception {
    final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  private static X509Certificate certificate(final String dn, final KeyPair keys) throws Exception {
    final X500Name name = new X500Name(dn);
    final Date now = new Date();
    // The serial comes from the current time, and the certificate is valid for one day (86,400,000
    // ms) from now.
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86_400_000L), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
  }
}
