/*
 * Supplies the mail servers with a given user manager and a ForwardingSmtpManager, so mail
 * accepted over SMTP goes into this application's delivery path. The host manager it creates and
 * returns is a plain one, separate from the one the user manager holds.
 */
package de.prinotor.puppetry.controller.mail;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.imap.ImapHostManagerImpl;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.user.UserManager;

import de.prinotor.puppetry.controller.PuppetryController;

public class MailManagers extends Managers {

  /**
   * This instance goes to ForwardingSmtpManager and to getImapHostManager; MailController reads
   * inboxes through the user manager's host manager instead.
   */
  private final ImapHostManager imapHostManager = new ImapHostManagerImpl();
  private final UserManager userManager;
  private final SmtpManager smtpManager;


  @SuppressWarnings("java:S2259")
  public MailManagers(PuppetryController context, UserManager userManager) {
    this.userManager = userManager;
    // Built after userManager is assigned, because the forwarding manager takes it.
    this.smtpManager = new ForwardingSmtpManager(imapHostManager, this.userManager, context);
  }

  @Override
  public SmtpManager getSmtpManager() {
    return smtpManager;
  }

  @Override
  public UserManager getUserManager() {
    return userManager;
  }

  @Override
  public ImapHostManager getImapHostManager() {
    return imapHostManager;
  }
}
