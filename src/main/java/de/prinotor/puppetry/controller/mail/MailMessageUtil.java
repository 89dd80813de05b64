/*
 * Stores messages as .eml files under the configuration directory, parses them back and decorates
 * them for the POP3 side. Decoration attaches the signature report PDF from the configuration
 * directory and adds a notice under the body text. Each decoration step first checks whether it
 * was already done, so a message can pass through more than once without gaining a second
 * attachment or notice. After any saveChanges the Message-ID is put back, because mailboxes and
 * stored mails are matched by that header.
 */
package de.prinotor.puppetry.controller.mail;

import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.mail.StoredMail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailMessageUtil {

  private static final Logger logger = LoggerFactory.getLogger(MailMessageUtil.class);
  private static final Properties sessionProperties;
  /**
   * Forty-five dashes that separate the body text from the notice.
   */
  private static final String separatorLine = "-".repeat(45);
  private static final String lineSeparator = System.lineSeparator();
  /**
   * hasSignatureNotice searches for this whole text, so changing it makes earlier decorated
   * messages count as undecorated and receive the notice a second time.
   */
  private static final String signatureNotice = "Die Nachricht wurde entschlüsselt" + lineSeparator
      + "Die Signatur wurde erfolgreich geprüft.";

  static {
    sessionProperties = new Properties();
    sessionProperties.put("mail.host", "127.0.0.1");
    sessionProperties.put("mail.mime.charset", "UTF-8");
  }

  private static final String SIGNATURE_REPORT_FILE_NAME = "Signaturpruefungsbericht.pdf";

  private static final String SIGNATURE_REPORT_PATH = "dranovia/KOM_LE/" + SIGNATURE_REPORT_FILE_NAME;

  private MailMessageUtil() {
  }

  private static String resolvePath(String pathname) {
    File configDir = ConfigurationManager.getInstance().getConfigDir();
    return new File(configDir, pathname).toString();
  }

  /**
   * Builds a relative path of card directory, application folder (or "ENVIRONMENT" when the card
   * has no application) and id plus ".eml"; for example, id "m1" and folder "F" give
   * "<cardDir>/F/m1.eml". resolvePath later places this under the configuration directory.
   */
  private static String buildEmlPath(StoredMail mail, SMCB smcb) {
    String puppetryCardDirectory = ConfigurationManager.getInstance().getCardDirectory();
    String pluginName = Optional.ofNullable(smcb.getApplication()).map(Application::getFoldername).orElse("ENVIRONMENT");
    String fileName = mail.getId() + ".eml";
    return Paths.get(puppetryCardDirectory, pluginName, fileName).toString();
  }

  public static void saveEml(StoredMail mail, SMCB smcb) {
    // A path that is already set is kept, so later saves overwrite the same file.
    if (StringUtils.isEmpty(mail.getPath())) {
      mail.setPath(buildEmlPath(mail, smcb));
    }
    String path = resolvePath(mail.getPath());
    File f = new File(path);
    MimeMessage m = mail.getMessage();
    try (var outputStream = new FileOutputStream(f)) {
      m.writeTo(outputStream);
    } catch (MessagingException | IOException e) {
      logger.error("Error while saving eml file!", e);
      // Unlike loading, a save failure is thrown as IllegalStateException so the caller cannot
      // carry on as if the file were written.
      throw new IllegalStateException("Error while saving eml file!", e);
    }
  }

  /**
   * Returns null when the file cannot be read or parsed.
   */
  public static MimeMessage loadEml(StoredMail mail) {
    MimeMessage m = null;
    String path = resolvePath(mail.getPath());
    try (var inputStream = new FileInputStream(path)) {
      Session session = Session.getDefaultInstance(sessionProperties);
      m = new MimeMessage(session, inputStream);
      // The stored id replaces whatever Message-ID the file holds, so lookups by Message-ID match
      // the stored mail's id.
      m.setHeader("Message-ID", mail.getId());
    } catch (MessagingException | IOException e) {
      logger.error("Error while loading eml file!", e);
    }
    return m;
  }

  /**
   * Returns null on parse failure; the Message-ID is left as it is in the bytes.
   */
  public static MimeMessage parseEml(byte[] bytes) {
    MimeMessage m = null;
    try (var inputStream = new ByteArrayInputStream(bytes)) {
      Session session = Session.getDefaultInstance(sessionProperties);
      m = new MimeMessage(session, inputStream);
    } catch (MessagingException | IOException e) {
      logger.error("Error while loading eml file!", e);
    }
    return m;
  }

  public static void deleteEml(StoredMail mail) throws IOException {
    Files.delete(Paths.get(resolvePath(mail.getPath())));
  }

  /**
   * Adds the signature report as an attachment to the email and
   * modifies the email body to notify that it is decrypted
   */
  public static MimeMessage addSignatureReport(MimeMessage mimeMessage) {
    // Stays the same object when the report is already present, so a missing notice is then added
    // to the caller's message in place; otherwise this becomes a new decorated copy.
    MimeMessage decoratedMimeMessage = mimeMessage;
    try {
      if (!hasSignatureReport(mimeMessage)) {
        decoratedMimeMessage = attachSignatureReport(mimeMessage);
      }
      if (!hasSignatureNotice(decoratedMimeMessage)) {
        // Read from the original before saveChanges, which replaces the Message-ID.
        String messageId = mimeMessage.getMessageID();
        addSignatureNotice(decoratedMimeMessage);
        decoratedMimeMessage.saveChanges();
        // because saveChanges overwrites the message id
        decoratedMimeMessage.setHeader("Message-ID", messageId);
      }
    } catch (IOException | MessagingException e) {
      logger.error("Fehler beim Hinzufügen des Signaturprüfberichts", e);
    }
    return decoratedMimeMessage;
  }

  private static MimeMessage attachSignatureReport(MimeMessage mimeMessage) throws IOException, MessagingException {
    MimeBodyPart mimeBodyPart = null;
    // Works on a multipart copy, so the caller's message is not changed by attaching.
    MimeMessage modifiedMessage = wrapInMultipart(mimeMessage);
    File configDir = ConfigurationManager.getInstance().getConfigDir();
    File signatureReportFile = new File(configDir, SIGNATURE_REPORT_PATH);
    mimeBodyPart = new MimeBodyPart();
    // The report file must exist in the configuration directory; if it is missing, the exception
    // is caught in addSignatureReport and the undecorated message is returned.
    mimeBodyPart.attachFile(signatureReportFile);
    Multipart m = (Multipart) modifiedMessage.getContent();
    m.addBodyPart(mimeBodyPart);
    modifiedMessage.setContent(m);
    modifiedMessage.saveChanges();
    // because saveChanges overwrites the message id
    modifiedMessage.setHeader("Message-ID", mimeMessage.getMessageID());
    return modifiedMessage;
  }

  /**
   * If the MimeMessage does not have content of type multipart, then the original message
   * is wrapped into a multipart with only one body part. Otherwise an unchanged copy is returned.
   * <br/>
   * The original MimeMessage is not changed
   */
  private static MimeMessage wrapInMultipart(MimeMessage mimeMessage) throws IOException, MessagingException {
    MimeMessage modifiedMessage = new MimeMessage(mimeMessage);
    // A single body becomes one part with the original content and content type, so the report can
    // then be added as a second part.
    if (!(mimeMessage.getContent() instanceof Multipart)) {
      modifiedMessage = new MimeMessage(mimeMessage);

      Multipart multipart = new MimeMultipart();
      MimeBodyPart mimeBodyPart = new MimeBodyPart();
      mimeBodyPart.setContent(mimeMessage.getContent(), mimeMessage.getContentType());
      multipart.addBodyPart(mimeBodyPart);
      modifiedMessage.setContent(multipart);
    }
    return modifiedMessage;
  }

  private static boolean hasSignatureReport(MimeMessage mimeMessage) throws IOException, MessagingException {
    boolean found = false;
    if (mimeMessage.getContent() instanceof Multipart) {
      Multipart multipart = (Multipart) mimeMessage.getContent();
      // Looks only at top-level parts, and a part counts only when it is an attachment with
      // exactly the report file name.
      for (int i = 0; !found && i < multipart.getCount(); i++) {
        MimeBodyPart mimeBodyPart = (MimeBodyPart) multipart.getBodyPart(i);
        if (Part.ATTACHMENT.equals(mimeBodyPart.getDisposition()) &&
            SIGNATURE_REPORT_FILE_NAME.equals(mimeBodyPart.getFileName())) {
          found = true;
        }
      }
    }
    return found;
  }

  private static boolean hasSignatureNotice(MimeMessage mimeMessage) throws IOException, MessagingException {
    boolean found = false;
    String body = null;
    Object content = mimeMessage.getContent();
    if (content instanceof Multipart) {
      Multipart multipart = (Multipart) content;
      // In a multipart the notice is searched for only in the innermost last non-attachment part,
      // the same part addSignatureNotice writes to.
      BodyPart bodyPart = findInnerTextPart(multipart);
      if (bodyPart != null) {
        body = bodyPart.getContent().toString();
      }
    } else {
      body = mimeMessage.getContent().toString();
    }

    if (body != null && body.contains(signatureNotice)) {
      found = true;
    }
    return found;
  }

  private static void addSignatureNotice(MimeMessage mimeMessage) throws IOException, MessagingException {
    if (!hasSignatureNotice(mimeMessage)) {
      if (mimeMessage.getContent() instanceof Multipart) {
        Multipart multipart = (Multipart) mimeMessage.getContent();
        BodyPart bodyPart = findInnerTextPart(multipart);
        // With only attachments, a new empty part is added and later given the notice as
        // text/plain.
        if (bodyPart == null) {
          bodyPart = new MimeBodyPart();
          multipart.addBodyPart(bodyPart);
        }

        String text = "";
        String contentType = "text/plain";
        if (bodyPart.getContent() != null) {
          text = bodyPart.getContent().toString();
          contentType = bodyPart.getContentType();
        }
        // Keeps the part's content type, so an HTML part gets the notice as plain text inside its
        // markup.
        bodyPart.setContent(buildNoticeText(text), contentType);
      } else {
        mimeMessage.setContent(buildNoticeText(mimeMessage.getContent().toString()), mimeMessage.getContentType());
      }
    }
  }

  private static String buildNoticeText(String text) {
    // For example "Hallo" gives "Hallo", a line break, the dash line, a line break, then the two
    // notice lines.
    return String.join(lineSeparator, text, separatorLine, signatureNotice);
  }

  /**
   * Returns the last body part that is not an attachment, or null if there is none
   */
  private static BodyPart findTextPart(Multipart multipart) throws MessagingException {
    BodyPart bodyPart = null;
    int index = multipart.getCount();
    // Scans from the last part backwards; for example, parts [text, html, attachment] give the
    // html part at index 1.
    while (index > 0 && bodyPart == null) {
      index--;
      if (!Part.ATTACHMENT.equals(multipart.getBodyPart(index).getDisposition())) {
        bodyPart = multipart.getBodyPart(index);
      }
    }
    return bodyPart;
  }

  /**
   * Like findTextPart, but descends into nested multiparts until a non-multipart part is found
   */
  private static BodyPart findInnerTextPart(Multipart multipart) throws IOException, MessagingException {
    BodyPart bodyPart = findTextPart(multipart);
    // Each step goes one level deeper until it reaches a part that is not itself a multipart, or
    // finds nothing and returns null.
    while (bodyPart != null && bodyPart.getContent() instanceof Multipart) {
      bodyPart = findTextPart((Multipart) bodyPart.getContent());
    }
    return bodyPart;
  }

}
