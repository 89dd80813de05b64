/*
 * Receives each message the SMTP server accepts, copies the extra headers kept in the session's
 * workspace into it, writes an entry to the call log and passes it on to the controller returned
 * by getMailServer for delivery. Headers are read with reflection from the private "workspace"
 * field of SmtpState. Any failure while copying headers is logged and delivery still goes ahead.
 * Logging and delivery run in their own try block, so a runtime exception from either is logged
 * and does not leave send.
 */
package de.prinotor.puppetry.controller.mail;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.smtp.MyWorkspace;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.smtp.SmtpState;
import com.icegreen.greenmail.user.UserManager;

import de.prinotor.puppetry.controller.PuppetryController;

import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardingSmtpManager extends SmtpManager {

  private final PuppetryController context;
  private static final Logger logger = LoggerFactory.getLogger(ForwardingSmtpManager.class);

  public ForwardingSmtpManager(ImapHostManager imapHostManager, UserManager userManager, PuppetryController context) {
    super(imapHostManager, userManager);
    this.context = context;
  }

  /**
   * Adds the additional headers of the workspace to the message and hands it on to the mail controller
   *
   * @param smtpState contains message and workspace
   */
  @Override
  public synchronized void send(SmtpState smtpState) {
    MovingMessage msg = smtpState.getMessage();
    // workspace contains the additional headers
    try {
      // Reads the field by name with forced access, so a library version without a "workspace"
      // field ends here in IllegalArgumentException; that is caught below and delivery continues
      // without extra headers.
      Object field = FieldUtils.readField(smtpState, "workspace", true);
      if (field instanceof MyWorkspace) {
        var additionalHeaders = ((MyWorkspace) field).getAdditionalHeaders();
        for (Map.Entry<String, String> extra : additionalHeaders.entrySet()) {
          msg.getMessage().addHeader(extra.getKey(), extra.getValue());
        }
      }
    } catch (IllegalArgumentException | IllegalAccessException | MessagingException e) {
      logger.error("Fehler beim Hinzufügen der zusätzlichen Header", e);
    }
    try {
      // The return path is used as the sender, both in the log text and for choosing the sender's
      // card in deliverMessage.
      logReceivedMessage(msg, msg.getReturnPath());
    } catch (RuntimeException e) {
      logger.error("Fehler beim Verarbeiten der E-Mail", e);
    }
  }

  private void logReceivedMessage(MovingMessage msg, MailAddress sender) {
    // Joins all recipient addresses with ", "; for example, two recipients give "a@x, b@y".
    String receivers = msg.getToAddresses().stream()
        .map(MailAddress::toString)
        .collect(Collectors.joining(", "));
    String message = String.format("E-Mail von '%s' an '%s' eingegangen", sender, receivers);
    context.getCallLogController().logEvent("SMTP", message);
    context.getMailServer().deliverMessage(msg, sender);
  }
}
