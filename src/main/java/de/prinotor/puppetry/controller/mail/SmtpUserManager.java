/*
 * Maps SMTP log-in names and card email addresses to mail users backed by a card's SMTP account,
 * with authentication switched on. A new MailAccountUser is built for each lookup, and a name with
 * no matching card gives null. MailController also uses createUser directly to reach a card's SMTP
 * inbox.
 */
package de.prinotor.puppetry.controller.mail;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserManager;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.card.SMCB;

public class SmtpUserManager extends UserManager {

  private final PuppetryController context;

  public SmtpUserManager(ImapHostManager imapHostManager, PuppetryController context) {
    super(imapHostManager);
    setAuthRequired(true);
    this.context = context;
  }

  @Override
  public GreenMailUser getUser(String username) {
    // Looks up by SMTP user name and returns null when no card has it.
    return context.getCardService().findBySmtpUser(username).map(this::createUser).orElse(null);
  }

  @Override
  public GreenMailUser getUserByEmail(String email) {
    return context.getConnector().getPluggedSMCBbyEMail(email).map(this::createUser).orElse(null);
  }

  @Override
  public boolean hasUser(String email) {
    return context.getCardService().findBySmtpUser(email).isPresent();
  }

  public GreenMailUser createUser(SMCB smcb) {
    // Expects the card to have KOM_LE data with an SMTP account.
    return new MailAccountUser(smcb.getKomLeData().getSmtpAccount(), context.getCallLogController());
  }

}
