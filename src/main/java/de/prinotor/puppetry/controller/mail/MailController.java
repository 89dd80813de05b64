/*
 * Starts the SMTPS and POP3S servers and places messages into the per-card mailboxes behind them.
 * Each server gets its own MailImapHostManager and user manager, so a card's SMTP mailbox and its
 * POP3 mailbox are separate stores. Delivery puts a copy of an incoming message into the sender
 * card's SMTP inbox and into the POP3 inbox of each matching enabled card. Replace and delete look
 * messages up by Message-ID. The inbox getters read the running servers, so they depend on
 * startSmtpServer and startPop3Server having run while the connector was online.
 */
package de.prinotor.puppetry.controller.mail;

import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.pop3.MyPop3Server;
import com.icegreen.greenmail.smtp.MySmtpServer;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.mail.MailServerProtocol;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailController {

  private static final Logger logger = LoggerFactory.getLogger(MailController.class);

  private final PuppetryController context;
  /**
   * Stays null while the connector is offline, because startSmtpServer then creates nothing; the
   * stop methods check for this.
   */
  private MySmtpServer smtpServer;
  private MyPop3Server pop3Server;

  public MailController(PuppetryController context) {
    this.context = context;
    logger.debug("MailController wird erstellt");
    // POP3 starts before SMTP; each start method does nothing when the connector is not online.
    startPop3Server();
    startSmtpServer();
  }

  public void startSmtpServer() {
    if (context.getConnectorConfigurator().getConnector().isOnline()) {
      int smtpsPort = context.getConnectorConfigurator().getConnector().getSmtpsPort();
      // Binds to all interfaces on the configured port, with the "smtps" protocol.
      ServerSetup serverSetup = new ServerSetup(smtpsPort, "0.0.0.0", "smtps");
      MailImapHostManager imapHostManager = new MailImapHostManager();
      // This user manager holds the MailImapHostManager, and getSmtpInbox reads the inbox through
      // it, so SMTP inboxes are created and filled on first access.
      SmtpUserManager userManager = new SmtpUserManager(imapHostManager, context);
      MailManagers managers = new MailManagers(context, userManager);
      smtpServer = new MySmtpServer(serverSetup, managers);
      smtpServer.startService();
      logger.info("Started SMTPServer [{}://{}:{}]",
          serverSetup.getProtocol(), serverSetup.getBindAddress(), serverSetup.getPort());
    }
  }

  public void startPop3Server() {
    if (context.getConnectorConfigurator().getConnector().isOnline()) {
      int pop3sPort = context.getConnectorConfigurator().getConnector().getPop3sPort();
      // Same setup as for SMTP, but with the POP3 port, the "pop3s" protocol and a PopUserManager
      // over a fresh host manager.
      ServerSetup serverSetup = new ServerSetup(pop3sPort, "0.0.0.0", "pop3s");
      MailImapHostManager imapHostManager = new MailImapHostManager();
      PopUserManager userManager = new PopUserManager(imapHostManager, context);
      MailManagers managers = new MailManagers(context, userManager);
      pop3Server = new MyPop3Server(serverSetup, managers);
      pop3Server.startService();
      logger.info("Started POP3Server [{}://{}:{}]",
          serverSetup.getProtocol(), serverSetup.getBindAddress(), serverSetup.getPort());
    }
  }

  public void stopSmtpServer() {
    if (smtpServer != null) {
      smtpServer.stopService();
    }
  }

  public void stopPop3Server() {
    if (pop3Server != null) {
      pop3Server.stopService();
    }
  }

  public void stopServers() {
    stopPop3Server();
    stopSmtpServer();
  }

  /**
   * Called by ForwardingSmtpManager for each message received.
   * Adds the message to the SMTP inbox of the sender's card, then goes through each to address
   * and checks if we have an enabled pop3 inbox for it.
   * If there is an inbox that can handle the address, we add the message to this inbox.
   */
  public void deliverMessage(MovingMessage message, MailAddress sender) {
    try {
      // The sender's plugged card, found by its email address, keeps a copy in its SMTP inbox; a
      // sender with no plugged card is skipped.
      var pluggedSMCBbyEMail = context.getConnector().getPluggedSMCBbyEMail(sender.getEmail());
      if (pluggedSMCBbyEMail.isPresent()) {
        addToSmtpInbox(pluggedSMCBbyEMail.get(), message.getMessage());
      }
    } catch (FolderException e) {
      logger.error("Cannot add Message to SMTP folder from given smcb.", e);
    }
    List<MailAddress> receiver = message.getToAddresses();
    // Only KOM_LE cards whose POP3 account is enabled can receive; this list is built once per
    // message.
    List<SMCB> smcbs = context.getCardService().getSMCBs()
        .stream()
        .filter(x -> Application.KOM_LE.equals(x.getApplication()))
        .filter(x -> x.getKomLeData().getPop3Account().isEnabled())
        .collect(Collectors.toList());
    // Each address is matched on its own, so a card that lists two of the addresses gets one copy
    // for each.
    for (MailAddress mailAddress : receiver) {
      String emailAddress = mailAddress.getEmail();
      // Takes the first card whose directory mail list contains the exact address; cards with no
      // KOM_LE data, directory data or mail list are passed over.
      var smcb = smcbs.stream()
          .filter(pluggedSmcb -> pluggedSmcb.getKomLeData() != null)
          .filter(pluggedSmcb -> pluggedSmcb.getKomLeData().getVzdData() != null)
          .filter(pluggedSmcb -> pluggedSmcb.getKomLeData().getVzdData().getMails() != null)
          .filter(pluggedSmcb -> pluggedSmcb.getKomLeData().getVzdData().getMails().contains(emailAddress))
          .findFirst();
      if (smcb.isPresent()) {
        try {
          // Goes through addToPop3Inbox, so the stored copy carries the signature report and
          // notice.
          addToPop3Inbox(smcb.get(), message.getMessage());
        } catch (FolderException e) {
          logger.error("Cannot add Message to POP3 inbox folder from given smcb.", e);
        }
      }
    }
  }

  public void replaceMessage(SMCB smcb, MailServerProtocol mailbox, MimeMessage message) throws FolderException, MessagingException {
    // Removal matches by Message-ID, so the new message takes the place of the one with the same ID
    // in the mailbox it was edited in. The card keeps its stored mail.
    if (MailServerProtocol.SMTP.equals(mailbox)) {
      removeFromFolder(getSmtpInbox(smcb), message);
      addToSmtpInbox(smcb, message);
    } else {
      removeFromFolder(getPop3Inbox(smcb), message);
      // addToPop3Inbox runs addSignatureReport again; it adds the report and notice only when the
      // edited message lacks them.
      addToPop3Inbox(smcb, message);
    }
  }

  public void addToPop3Inbox(SMCB smcb, MimeMessage message) throws FolderException {
    MailFolder pop3Folder = getPop3Inbox(smcb);
    // The POP3 copy is decorated with the signature report; the SMTP copy below is stored as it
    // is.
    pop3Folder.appendMessage(MailMessageUtil.addSignatureReport(message), new Flags(), new Date());
  }

  public void addToSmtpInbox(SMCB smcb, MimeMessage message) throws FolderException {
    MailFolder smtpFolder = getSmtpInbox(smcb);
    smtpFolder.appendMessage(message, new Flags(), new Date());
  }

  /**
   * Removes the message from the pop3 inbox and from the stored mails of the card
   */
  public void removeMessage(SMCB smcb, MimeMessage message) throws FolderException, MessagingException {
    // remove from pop3 inbox
    removeFromFolder(getPop3Inbox(smcb), message);

    // remove from card
    try {
      String messageID = message.getMessageID();
      // Stored mails are matched by comparing their id with the Message-ID header; removed is
      // false when none matches.
      boolean removed = smcb.getKomLeData().getPop3Account().getStoredMails().removeIf(mail -> mail.getId().equals(messageID));
      logger.info("E-Mail {} gelöscht = {}", messageID, removed);
    } catch (Exception e) {
      logger.error("Fehler beim löschen der E-Mail", e);
    }
  }

  /**
   * Removes the message from the given mailbox of the card and from that account's stored mails
   */
  public void deleteMessage(SMCB smcb, MailServerProtocol mailbox, MimeMessage message) throws FolderException, MessagingException {
    // Every mailbox value other than SMTP, including null, takes the POP3 path.
    if (!MailServerProtocol.SMTP.equals(mailbox)) {
      removeMessage(smcb, message);
      return;
    }
    removeFromFolder(getSmtpInbox(smcb), message);
    String messageID = message.getMessageID();
    // Unlike removeMessage, this path has no catch block, so a failure here reaches the caller.
    smcb.getKomLeData().getSmtpAccount().getStoredMails().removeIf(mail -> mail.getId().equals(messageID));
  }

  /**
   * Flags only the first message whose Message-ID equals the given one, expunges the folder and
   * stops; if none matches, the folder is left as it was.
   */
  private static void removeFromFolder(MailFolder folder, MimeMessage message) throws FolderException, MessagingException {
    List<StoredMessage> messages = folder.getMessages();
    for (StoredMessage msg : messages) {
      if (message.getMessageID().equals(msg.getMimeMessage().getMessageID())) {
        // found the message that we wanted to delete
        msg.setFlag(Flags.Flag.DELETED, true);
        folder.expunge();
        break;
      }
    }
  }

  @SuppressWarnings({"java:S1452"})
  public MailFolder getSmtpInbox(SMCB smcb) throws FolderException {
    // The cast holds because startSmtpServer builds the managers with a SmtpUserManager.
    SmtpUserManager smtpUserManager = (SmtpUserManager) smtpServer.getManagers().getUserManager();
    // A new user object is made for each call; MailImapHostManager creates and fills the inbox
    // only on the first access for that user.
    GreenMailUser greenMailUser = smtpUserManager.createUser(smcb);
    return smtpUserManager.getImapHostManager().getInbox(greenMailUser);
  }

  @SuppressWarnings({"java:S1452"})
  public MailFolder getPop3Inbox(SMCB smcb) throws FolderException {
    // The cast holds because startPop3Server builds the managers with a PopUserManager.
    PopUserManager popUserManager = (PopUserManager) pop3Server.getManagers().getUserManager();
    GreenMailUser greenMailUser = popUserManager.createUser(smcb);
    return popUserManager.getImapHostManager().getInbox(greenMailUser);
  }

}
