/*
 * Maps POP3 log-in names and card email addresses to mail users backed by a card's POP3 account,
 * with authentication switched on. Each lookup builds a new MailAccountUser, and a name that
 * matches no card gives null. Lookup by name and by email address use different searches: the card
 * service by POP3 user, and the connector's plugged cards by email address.
 */
package de.prinotor.puppetry.controller.mail;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserManager;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.komle.POP3Account;

public class PopUserManager extends UserManager {

  private final PuppetryController context;

  public PopUserManager(ImapHostManager imapHostManager, PuppetryController context) {
    super(imapHostManager);
    setAuthRequired(true);
    this.context = context;
  }

  @Override
  public GreenMailUser getUser(String email) {
    // Returns null when no card has this POP3 user name.
    return context.getCardService().findByPop3User(email).map(this::createUser).orElse(null);
  }

  @Override
  public GreenMailUser getUserByEmail(String email) {
    return context.getConnector().getPluggedSMCBbyEMail(email).map(this::createUser).orElse(null);
  }

  @Override
  public boolean hasUser(String email) {
    return context.getCardService().findByPop3User(email).isPresent();
  }

  /**
   * Expects the card to have KOM_LE data; the user wraps the POP3 account and the call log
   * controller.
   */
  public GreenMailUser createUser(SMCB smcb) {
    POP3Account pop3Account = smcb.getKomLeData().getPop3Account();
    return new MailAccountUser(pop3Account, context.getCallLogController());
  }

  @Override
  public boolean test(String userId, String password) {
    return super.test(userId, password);
  }
}
