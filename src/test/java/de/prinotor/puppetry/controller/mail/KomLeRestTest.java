/*
 * Starts the whole service once for the class on a free HTTP port over the shipped configuration.
 * After that it works only through REST and through the SMTPS, POP3S and LDAP ports that the
 * configuration names. Cards are built from the /komle/new template, and a client and terminal
 * come from their own templates. The cards are plugged through the mail service, so the REST paths
 * and the mail servers share the state of one controller. stop followed by start replaces the
 * controller and the server inside a test to show that stored mails and edits survive from disk.
 * The helpers at the end build REST bodies as plain maps that mirror the card JSON.
 */
package de.prinotor.puppetry.controller.mail;

import static io.restassured.RestAssured.given;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.JettyServerRunner;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two KOM-LE SMC-Bs configured and plugged through the REST interface of the started service:
 * they exchange mail over SMTPS and POP3S, the sender's SMTP answer follows its REST settings, and
 * the directory finds a card by the mail address its last REST update gave it.
 */
class KomLeRestTest {

  @TempDir
  static Path work;

  /**
   * Reassigned by every start, so code after a restart must read these fields again rather than
   * keep older references.
   */
  private static PuppetryController controller;
  private static JettyServerRunner server;
  /**
   * Read once from the shipped configuration; these ports stay the same across restarts, unlike
   * the HTTP port.
   */
  private static int smtpsPort;
  private static int pop3sPort;
  private static int ldapPort;

  @BeforeAll
  static void startService() throws Exception {
    ShippedConfiguration.use(work);
    smtpsPort = ShippedConfiguration.port(work, "smtpsPort");
    pop3sPort = ShippedConfiguration.port(work, "pop3sPort");
    ldapPort = ShippedConfiguration.port(work, "ldapPort");
    start();
  }

  private static void start() throws Exception {
    // Each start picks a fresh free HTTP port and points RestAssured at it.
    final int port = freePort();
    // The licence comes from the LicenceManager that ShippedConfiguration.use prepared; the empty
    // lambdas give the controller and the server callbacks that do nothing.
    controller = new PuppetryController(new PuppetryInfo("test", LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT)), () -> { });
    server = new JettyServerRunner(controller, () -> { }, new URL("http://127.0.0.1:" + port));
    server.start();
    RestAssured.baseURI = "http://127.0.0.1";
    RestAssured.port = port;
    RestAssured.basePath = "/KoPS2.1";
  }

  /**
   * The mail services and the directory are stopped separately from the HTTP server, so all of
   * them must be stopped here before start binds their configured ports again.
   */
  private static void stop() throws Exception {
    server.stop();
    controller.shutdownMailServices();
    controller.getLdapController().stop();
  }

  @AfterAll
  static void stopService() throws Exception {
    // forget and RestAssured.reset undo the global settings, so other test classes start clean.
    stop();
    ShippedConfiguration.forget();
    RestAssured.reset();
  }

  @Test
  void komLeCardsExchangeMailAndAreFoundInTheDirectory() throws Exception {
    final String sender = addKomLeCard("KOM-LE Praxis", "praxis", "praxis@muster.kim.telematik");
    final String receiver = addKomLeCard("KOM-LE Empfang", "empfang", "empfang@muster.kim.telematik");
    // The new client comes from a template; its generated principal and client system ids are read
    // back from the saved client.
    final Map<String, Object> client = given().get("/client/new").then().statusCode(200).extract().jsonPath().getMap("client");
    client.put("label", "Praxis KOM-LE");
    client.put("workplaceId", "Arbeitsplatz1");
    final Map<String, Object> added = given().contentType(ContentType.JSON).body(client).put("/client/")
        .then().statusCode(200).extract().jsonPath().getMap("client");
    final String context = "#127.0.0.1#" + added.get("principalId") + "#" + added.get("clientSystemId") + "#Arbeitsplatz1";
    final String clientId = (String) added.get("id");
    // getMap("") takes the whole JSON body as the terminal map.
    final Map<String, Object> terminal = given().get("/client/" + clientId + "/terminal/new").then().statusCode(200)
        .extract().jsonPath().getMap("");
    final String terminalId = given().contentType(ContentType.JSON).body(terminal).put("/client/" + clientId + "/terminal/")
        .then().statusCode(200).extract().path("id");
    given().put("/runtime/client/" + clientId + "/terminal/" + terminalId + "/connection/true").then().statusCode(200);
    // plugged as PUT <terminal>/<slot>/card/<id> does it: its answer cannot show an SMC-B yet (the
    // terminal's JSON reads the eGK consent data of every plugged card)
    controller.getMailService().insertCard(clientId, terminalId, 1, sender);
    // The receiver goes into slot 2 of the same terminal, so both cards are reached through one
    // context.
    controller.getMailService().insertCard(clientId, terminalId, 2, receiver);

    final Properties properties = new Properties();
    properties.put("mail.smtps.auth", "true");
    // Accept the servers' certificates for any host without a trust store.
    properties.put("mail.smtps.ssl.trust", "*");
    properties.put("mail.pop3s.ssl.trust", "*");
    final Session session = Session.getInstance(properties);
    send(session, "praxis" + context, "Befund");
    final Store store = session.getStore("pop3s");
    // The receiver logs in with its own POP3 user name plus the same context; addKomLeCard gave
    // both cards the same password.
    store.connect("127.0.0.1", pop3sPort, "empfang" + context, "geheim");
    try {
      final Folder inbox = store.getFolder("INBOX");
      inbox.open(Folder.READ_ONLY);
      // Exactly one mail, because the receiver had no stored mails before this send.
      assertThat(inbox.getMessages()).extracting(Message::getSubject).containsExactly("Befund");
      inbox.close(false);
    } finally {
      store.close();
    }
    // The GPath expression picks, from the JSON list, the id of the mail whose subject is Befund.
    final String sent = given().get("/komle/mails/" + sender + "/SMTP").then().statusCode(200).body("subject", hasItem("Befund"))
        .extract().path("find { it.subject == 'Befund' }.id");
    // the sender deletes its SMTP copy; the receiver's POP3 copy stays
    given().delete("/komle/mails/" + sender + "/SMTP/" + sent).then().statusCode(204);
    given().get("/komle/mails/" + sender + "/SMTP").then().statusCode(200).body("subject", not(hasItem("Befund")));
    given().get("/komle/mails/" + receiver + "/POP3").then().statusCode(200).body("subject", hasItem("Befund"));

    // Read back through /healthcard, so the PUT carries the card's current state with only the
    // SMTP answer setting changed.
    final Map<String, Object> refusing = card(sender);
    account(refusing, "smtpAccount").put("antwortverhalten", "SPEICHER_VOLL");
    given().contentType(ContentType.JSON).body(refusing).put("/komle/" + sender).then().statusCode(200);
    // With that setting the sender's SMTP server answers 552, which JavaMail raises as a
    // MessagingException whose message contains the code.
    assertThatThrownBy(() -> send(session, "praxis" + context, "Abgelehnt"))
        .isInstanceOf(MessagingException.class).hasMessageContaining("552");

    // Directory entries lie below dc=data,dc=vzd and are named uid=<card id>.
    try (LDAPConnection ldap = new LDAPConnection("127.0.0.1", ldapPort)) {
      assertThat(findByMail(ldap, "empfang@muster.kim.telematik").getDN()).isEqualTo("uid=" + receiver + ",dc=data,dc=vzd");
      final Map<String, Object> moved = card(receiver);
      // Replaces the address list, so the old address must vanish from the directory rather than
      // sit beside the new one.
      account(moved, "vzdData").put("mail", List.of("annahme@muster.kim.telematik"));
      given().contentType(ContentType.JSON).body(moved).put("/komle/" + receiver).then().statusCode(200);
      // searchForEntry returns null when no entry matches.
      assertThat(findByMail(ldap, "empfang@muster.kim.telematik")).isNull();
      assertThat(findByMail(ldap, "annahme@muster.kim.telematik").getDN()).isEqualTo("uid=" + receiver + ",dc=data,dc=vzd");
    }

    // a mail stored in the card's mailbox is written and still there after a restart
    store("/komle/mails/" + receiver + "/POP3", "notiz", "Notiz");
    // Same work folder but a new controller and HTTP port, so the mail can only come back from
    // disk.
    stop();
    start();
    given().get("/komle/mails/" + receiver + "/POP3").then().statusCode(200).body("subject", hasItem("Notiz"));
  }

  @Test
  void storedMailsAreListedOnceAndEditedInTheirOwnMailbox() throws Exception {
    final String id = addKomLeCard("KOM-LE Ablage", "ablage", "ablage@muster.kim.telematik");
    final String mails = "/komle/mails/" + id;
    // the first store opens the mailbox, which loads the card's stored mails
    store(mails + "/POP3", "erste", "Erste");
    // Two mails in each box; each listing below must show only its own box's mails, each once.
    store(mails + "/POP3", "zweite", "Zweite");
    store(mails + "/SMTP", "gesendet", "Gesendet");
    store(mails + "/SMTP", "entwurf", "Entwurf");
    given().get(mails + "/POP3").then().statusCode(200).body("subject", containsInAnyOrder("Erste", "Zweite"));
    given().get(mails + "/SMTP").then().statusCode(200).body("subject", containsInAnyOrder("Gesendet", "Entwurf"));
    // a stored SMTP mail deleted leaves its mailbox, the card and the disk, so no restart loads it
    given().delete(mails + "/SMTP/entwurf").then().statusCode(204);
    given().get(mails + "/SMTP").then().statusCode(200).body("subject", contains("Gesendet"));
    // storedMail paths are relative to the conf folder of the work directory:
    // user/KOMLE/gesendet.eml lies at conf/user/KOMLE/gesendet.eml.
    assertThat(account(card(id), "smtpAccount").get("storedMail")).asList().extracting("path").containsExactly("user/KOMLE/gesendet.eml");
    assertThat(work.resolve("conf/user/KOMLE/entwurf.eml")).doesNotExist();

    // An edit addresses one mail by box and id; the new subject must stay in that same box and
    // survive the restart below.
    edit(mails + "/POP3/erste", "Erste geaendert");
    edit(mails + "/SMTP/gesendet", "Gesendet geaendert");
    given().get(mails + "/POP3").then().statusCode(200).body("subject", containsInAnyOrder("Erste geaendert", "Zweite"));
    given().get(mails + "/SMTP").then().statusCode(200).body("subject", contains("Gesendet geaendert"));
    stop();
    start();
    given().get(mails + "/POP3").then().statusCode(200).body("subject", containsInAnyOrder("Erste geaendert", "Zweite"));
    given().get(mails + "/SMTP").then().statusCode(200).body("subject", contains("Gesendet geaendert"));

    // Deleting from POP3 works as it does for SMTP: the mail leaves the list, the card's
    // storedMail and the disk.
    given().delete(mails + "/POP3/erste").then().statusCode(204);
    given().get(mails + "/POP3").then().statusCode(200).body("subject", contains("Zweite"));
    assertThat(account(card(id), "pop3Account").get("storedMail")).asList().extracting("path").containsExactly("user/KOMLE/zweite.eml");
    assertThat(work.resolve("conf/user/KOMLE/erste.eml")).doesNotExist();
  }

  /**
   * PUT on a mailbox stores a new mail under the given id, and the id becomes its file name; for
   * example, id gesendet ends up as user/KOMLE/gesendet.eml.
   */
  private static void store(final String mailbox, final String id, final String subject) {
    given().contentType(ContentType.JSON).body(Map.of("id", id, "subject", subject, "contentText", subject + ".", "attachments", List.of()))
        .put(mailbox).then().statusCode(204);
  }

  /**
   * PUT on a single mail's path replaces its subject, text and attachments; the body carries no id
   * because the path names the mail.
   */
  private static void edit(final String mail, final String subject) {
    given().contentType(ContentType.JSON).body(Map.of("subject", subject, "contentText", subject + ".", "attachments", List.of()))
        .put(mail).then().statusCode(204);
  }

  /**
   * Fills the /komle/new template with the same user name and password for both accounts, enables
   * both, and sets one directory address. Returns the id the service gave the card, which the mail
   * paths and the directory entry use.
   */
  private static String addKomLeCard(final String label, final String user, final String mail) {
    final Map<String, Object> card = given().get("/komle/new").then().statusCode(200).extract().jsonPath().getMap("");
    card.put("label", label);
    for (String name : new String[] {"smtpAccount", "pop3Account"}) {
      final Map<String, Object> account = account(card, name);
      account.put("username", user);
      account.put("password", "geheim");
      account.put("enabled", true);
    }
    account(card, "vzdData").put("mail", List.of(mail));
    return given().contentType(ContentType.JSON).body(card).put("/komle/").then().statusCode(200)
        .body("label", equalTo(label)).extract().path("id");
  }

  /**
   * Removes validationResult so the map can be sent back as a PUT body.
   */
  private static Map<String, Object> card(final String id) {
    final Map<String, Object> card = given().get("/healthcard/" + id).then().statusCode(200).extract().jsonPath().getMap("");
    card.remove("validationResult");
    return card;
  }

  /**
   * Walks into komLeData and then into the named part, creating empty maps where the JSON has
   * none. It returns the live inner map, so puts on it change the card map that is sent later.
   * Also used for vzdData, which is not an account.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> account(final Map<String, Object> card, final String name) {
    final Map<String, Object> komLe = (Map<String, Object>) card.computeIfAbsent("komLeData", key -> new java.util.HashMap<>());
    return (Map<String, Object>) komLe.computeIfAbsent(name, key -> new java.util.HashMap<>());
  }

  /**
   * Always sends from the praxis address to the empfang address; only the login and the subject
   * vary, so the logged-in card's SMTP settings decide the answer.
   */
  private static void send(final Session session, final String login, final String subject) throws Exception {
    final MimeMessage message = new MimeMessage(session);
    message.setFrom("praxis@muster.kim.telematik");
    message.setRecipients(Message.RecipientType.TO, "empfang@muster.kim.telematik");
    message.setSubject(subject);
    message.setText("Der Befund.");
    try (Transport transport = session.getTransport("smtps")) {
      transport.connect("127.0.0.1", smtpsPort, login, "geheim");
      transport.sendMessage(message, message.getAllRecipients());
    }
  }

  private static SearchResultEntry findByMail(final LDAPConnection ldap, final String mail) throws Exception {
    // SUB scope searches the whole tree below the base for the address.
    return ldap.searchForEntry("dc=data,dc=vzd", SearchScope.SUB, "(mail=" + mail + ")");
  }

  private static int freePort() throws Exception {
    // Port 0 lets the system choose a free port; the socket is closed again before Jetty binds
    // that port.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return socket.getLocalPort();
    }
  }
}
