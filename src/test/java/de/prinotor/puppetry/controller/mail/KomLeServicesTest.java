/*
 * Runs the controller's KOM-LE mail servers and directory directly, without REST, for two SMC-Bs
 * plugged into one connected terminal of one client. Each test starts from a fresh work folder and
 * controller, with both cards in the config and on the runtime terminal. It talks SMTPS and POP3S
 * through JavaMail and reads the server's boxes through getMailServer. The after-each step must
 * stop both mail servers and the directory so the next test can bind the same configured ports.
 * The CONTEXT suffix on a user name is what ties a login to this client.
 */
package de.prinotor.puppetry.controller.mail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchScope;

import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.komle.KomLeData;
import de.prinotor.puppetry.domain.config.card.komle.POP3Account;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAccount;
import de.prinotor.puppetry.domain.config.card.komle.VZDData;
import de.prinotor.puppetry.domain.mail.StoredMail;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The KOM-LE services of two SMC-Bs plugged into one terminal, as the controller runs them on the
 * ports of the connector settings: mail goes over SMTPS from one card to the POP3S box of the card
 * whose directory address it names (after the mails stored on that card), unknown senders and user
 * names without a call context are refused, and the mail servers and the directory of the cards'
 * addresses stop and start again with the connector.
 */
class KomLeServicesTest {

  private static final String CONTEXT = "#127.0.0.1#Mandant#Client-System#Arbeitsplatz1";

  @TempDir
  Path work;

  private PuppetryController controller;
  /**
   * Recreated before every test. These are the config objects the servers read, so changing them
   * in a test changes what the servers see.
   */
  private SMCB sender;
  private SMCB receiver;
  private Session session;
  private int smtpsPort;
  private int pop3sPort;
  private int ldapPort;

  @BeforeEach
  void startWithTwoKomLeCards() throws Exception {
    ShippedConfiguration.use(work);
    smtpsPort = ShippedConfiguration.port(work, "smtpsPort");
    pop3sPort = ShippedConfiguration.port(work, "pop3sPort");
    ldapPort = ShippedConfiguration.port(work, "ldapPort");
    controller = new PuppetryController(new PuppetryInfo(), null);

    // Both cards join the config first; their ids later name their directory entries.
    sender = komLeCard("Praxis", "praxis", "praxis@muster.kim.telematik");
    receiver = komLeCard("Empfang", "empfang", "empfang@muster.kim.telematik");
    final Terminal terminal = Terminal.createPersistentTerminal(new Terminal());
    terminal.setCtId("CT-1");
    final Client client = Client.createPersistentClient(new Client());
    client.setPrincipalId("Mandant");
    client.setClientSystemId("Client-System");
    client.setWorkplaceId("Arbeitsplatz1");
    client.addTerminal(terminal);
    controller.getConfig().addClient(client);
    // Added to both config and connector, because the terminal is looked up in the connector.
    controller.getConnector().addClient(client);
    final RuntimeTerminal runtimeTerminal = controller.getConnector().findTerminalById(client.getId(), terminal.getId()).get();
    runtimeTerminal.getRuntimeConfig().setConnected(true);
    runtimeTerminal.addCard(1, sender);
    // Slots 1 and 2 of one terminal, so one context reaches both cards.
    runtimeTerminal.addCard(2, receiver);

    final Properties properties = new Properties();
    properties.put("mail.smtps.auth", "true");
    properties.put("mail.smtps.ssl.trust", "*");
    properties.put("mail.pop3s.ssl.trust", "*");
    session = Session.getInstance(properties);
  }

  @AfterEach
  void stop() throws Exception {
    controller.getMailServer().stopServers();
    controller.getLdapController().stop();
    ShippedConfiguration.forget();
  }

  @Test
  void mailReachesTheRecipientsPop3BoxAfterItsStoredMail() throws Exception {
    // The file lies in the conf folder, and the stored path below is relative to that folder. CRLF
    // line ends keep the file a valid mail message.
    Files.writeString(work.resolve("conf/termin.eml"), "From: praxis@muster.kim.telematik\r\n"
        + "To: empfang@muster.kim.telematik\r\nSubject: Termin\r\n\r\nDer Termin.\r\n");
    final StoredMail stored = new StoredMail();
    // This id matches the Message-ID used for the deletion at the end of the test.
    stored.setId("<termin@muster>");
    stored.setPath("termin.eml");
    // A mutable list, because removeMessage empties it later.
    receiver.getKomLeData().getPop3Account().setStoredMails(new ArrayList<>(List.of(stored)));

    send("praxis" + CONTEXT, "praxis@muster.kim.telematik", "Befund");

    final Store store = session.getStore("pop3s");
    store.connect("127.0.0.1", pop3sPort, "empfang" + CONTEXT, "geheim");
    try {
      final Folder inbox = store.getFolder("INBOX");
      inbox.open(Folder.READ_ONLY);
      final Message[] messages = inbox.getMessages();
      // The stored mail comes first, then the mail sent in this test.
      assertThat(messages).extracting(Message::getSubject).containsExactly("Termin", "Befund");
      // The mail is not delivered as sent: it arrives as a multipart with the text, which has a
      // notice added, and a PDF report as the second part.
      final Multipart befund = (Multipart) messages[1].getContent();
      assertThat(befund.getBodyPart(0).getContentType()).isEqualToIgnoringCase("text/plain; charset=UTF-8");
      assertThat((String) befund.getBodyPart(0).getContent()).contains("Viele Grüße.", "Die Nachricht wurde entschlüsselt");
      assertThat(befund.getBodyPart(1).getFileName()).isEqualTo("Signaturpruefungsbericht.pdf");
      inbox.close(false);
    } finally {
      store.close();
    }
    // The sender's SMTP box keeps one copy; the receiver's SMTP box is empty because the receiver
    // sent nothing.
    assertThat(controller.getMailServer().getSmtpInbox(sender).getMessageCount()).isEqualTo(1);
    assertThat(controller.getMailServer().getSmtpInbox(receiver).getMessageCount()).isZero();

    // A From address that does not belong to the logged-in card is refused with 553.
    assertThatThrownBy(() -> send("praxis" + CONTEXT, "fremd@muster.kim.telematik", "Fremd"))
        .isInstanceOf(MessagingException.class).hasMessageContaining("553");
    // A user name without the context fails at login, before any mail is sent.
    assertThatThrownBy(() -> send("praxis", "praxis@muster.kim.telematik", "Ohne Kontext"))
        .isInstanceOf(AuthenticationFailedException.class);

    // deleting a mail of the card through the KOM-LE REST endpoint
    final MimeMessage termin = new MimeMessage(session);
    // Only the Message-ID is set, because removeMessage finds the mail by that header.
    termin.setHeader("Message-ID", "<termin@muster>");
    controller.getMailServer().removeMessage(receiver, termin);
    assertThat(controller.getMailServer().getPop3Inbox(receiver).getMessages())
        .extracting(message -> message.getMimeMessage().getSubject()).containsExactly("Befund");
    // Removing a stored mail also takes it out of the card's stored list.
    assertThat(receiver.getKomLeData().getPop3Account().getStoredMails()).isEmpty();
  }

  @Test
  void mailWithPlainAndHtmlAlternativesKeepsItsTextAndGetsTheNotice() throws Exception {
    // Builds a mixed message holding one multipart/alternative part with plain and HTML text.
    final MimeMultipart alternative = new MimeMultipart("alternative");
    final MimeBodyPart plain = new MimeBodyPart();
    plain.setText("Viele Grüße.", "UTF-8");
    final MimeBodyPart html = new MimeBodyPart();
    html.setText("<p>Viele Grüße.</p>", "UTF-8", "html");
    alternative.addBodyPart(plain);
    alternative.addBodyPart(html);
    final MimeBodyPart body = new MimeBodyPart();
    body.setContent(alternative);
    final MimeMessage message = new MimeMessage(session);
    message.setFrom("praxis@muster.kim.telematik");
    message.setRecipients(Message.RecipientType.TO, "empfang@muster.kim.telematik");
    message.setSubject("Befund");
    // The alternative part is wrapped in an outer multipart, so the received structure can be
    // compared part by part.
    message.setContent(new MimeMultipart(body));
    send("praxis" + CONTEXT, message);

    // Read from the server's box directly rather than over POP3.
    final List<MimeMessage> messages = controller.getMailServer().getPop3Inbox(receiver).getMessages().stream()
        .map(stored -> stored.getMimeMessage()).toList();
    assertThat(messages).extracting(MimeMessage::getSubject).containsExactly("Befund");
    final Multipart received = (Multipart) messages.get(0).getContent();
    final Multipart texts = (Multipart) received.getBodyPart(0).getContent();
    // The plain text arrives unchanged, the notice is added to the HTML part, and the report
    // follows the alternative as a second outer part.
    assertThat((String) texts.getBodyPart(0).getContent()).isEqualTo("Viele Grüße.");
    assertThat((String) texts.getBodyPart(1).getContent()).contains("<p>Viele Grüße.</p>", "Die Nachricht wurde entschlüsselt");
    assertThat(received.getBodyPart(1).getFileName()).isEqualTo("Signaturpruefungsbericht.pdf");
  }

  @Test
  void serversStopAndStartWithTheConnectorGoingOfflineAndOnline() throws Exception {
    // Going offline stops the directory and the mail servers, so both connects fail.
    controller.getConnectorConfigurator().setOnline(false);
    assertThatThrownBy(() -> new LDAPConnection("127.0.0.1", ldapPort)).isInstanceOf(LDAPException.class);
    assertThatThrownBy(() -> send("praxis" + CONTEXT, "praxis@muster.kim.telematik", "Offline"))
        .isInstanceOf(MessagingException.class);

    controller.getConnectorConfigurator().setOnline(true);
    // the directory is filled anew, now with the cards that came after the first start
    try (LDAPConnection ldap = new LDAPConnection("127.0.0.1", ldapPort)) {
      assertThat(ldap.searchForEntry("dc=data,dc=vzd", SearchScope.SUB, "(mail=empfang@muster.kim.telematik)").getDN())
          .isEqualTo("uid=" + receiver.getId() + ",dc=data,dc=vzd");
    }
    // The mail server accepts mail again; the receiver's box holds only this mail, because the
    // offline send failed.
    send("praxis" + CONTEXT, "praxis@muster.kim.telematik", "Online");
    assertThat(controller.getMailServer().getPop3Inbox(receiver).getMessageCount()).isEqualTo(1);
  }

  /**
   * Always addresses the receiver; the login and the From address vary, so the test can check
   * refusals by login and by sender.
   */
  private void send(final String login, final String from, final String subject) throws Exception {
    final MimeMessage message = new MimeMessage(session);
    message.setFrom(from);
    message.setRecipients(Message.RecipientType.TO, "empfang@muster.kim.telematik");
    message.setSubject(subject);
    message.setText("Viele Grüße.", "UTF-8");
    send(login, message);
  }

  private void send(final String login, final MimeMessage message) throws Exception {
    try (Transport transport = session.getTransport("smtps")) {
      transport.connect("127.0.0.1", smtpsPort, login, "geheim");
      transport.sendMessage(message, message.getAllRecipients());
    }
  }

  /**
   * Uses the same user name and password for SMTP and POP3, and the label doubles as the directory
   * cn. The card is added to the config here, before the terminal plugs it.
   */
  private SMCB komLeCard(final String label, final String user, final String mail) {
    final SMCB smcb = SMCB.createPersistentSMCB();
    smcb.setLabel(label);
    smcb.setApplication(Application.KOM_LE);
    final KomLeData komLe = new KomLeData();
    final SMTPAccount smtp = new SMTPAccount();
    smtp.setUsername(user);
    smtp.setPassword("geheim");
    smtp.setEnabled(true);
    final POP3Account pop3 = new POP3Account();
    pop3.setUsername(user);
    pop3.setPassword("geheim");
    pop3.setEnabled(true);
    final VZDData vzd = new VZDData();
    vzd.setCn(label);
    vzd.setMails(List.of(mail));
    komLe.setSmtpAccount(smtp);
    komLe.setPop3Account(pop3);
    komLe.setVzdData(vzd);
    smcb.setKomLeData(komLe);
    controller.getConfig().addSmcb(smcb);
    return smcb;
  }
}
