/*
 * Extends the host manager so a user's mailbox is created the first time its inbox is asked for,
 * and so that mailbox is filled at that moment with the messages the user already has stored.
 * Stored messages are decorated with the signature report as they are loaded. Later calls return
 * the existing inbox unchanged.
 */
package de.prinotor.puppetry.controller.mail;

import com.icegreen.greenmail.imap.ImapHostManagerImpl;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;

import java.util.Date;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the private mail account on first inbox access and fills it with the user's mails
 */
public class MailImapHostManager extends ImapHostManagerImpl {

  private static final Logger logger = LoggerFactory.getLogger(MailImapHostManager.class);

  @Override
  @SuppressWarnings({"java:S1452"})
  public MailFolder getInbox(GreenMailUser userPrincipal) throws FolderException {
    if (hasInbox(userPrincipal)) {
      return super.getInbox(userPrincipal);
    } else {
      // Creating the account also loads the stored messages, so the inbox returned below is
      // already filled.
      createPrivateMailAccount(userPrincipal);
    }
    return super.getInbox(userPrincipal);
  }

  private boolean hasInbox(GreenMailUser userPrincipal) throws FolderException {
    return super.getInbox(userPrincipal) != null;
  }

  @Override
  public void createPrivateMailAccount(GreenMailUser user) throws FolderException {
    super.createPrivateMailAccount(user);
    MailFolder inbox = super.getInbox(user);
    // Only MailAccountUser carries stored messages; any other user gets an empty inbox.
    if (user instanceof MailAccountUser) {
      for (MimeMessage m : ((MailAccountUser) user).getStoredMessages()) {
        try {
          // A message that fails to decorate or append is logged and skipped, and loading goes on
          // with the rest.
          inbox.appendMessage(MailMessageUtil.addSignatureReport(m), new Flags(), new Date());
        } catch (Exception e) {
          logger.error("Error loading Mail from User.", e);
        }
      }
    }
  }

}
