package de.prinotor.puppetry.controller.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.pop3.MyPop3Server;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.ServerSetup;

import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.CallLogController;
import de.prinotor.puppetry.domain.config.card.komle.POP3Account;
import de.prinotor.puppetry.domain.mail.StoredMail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A card's stored mail is in its POP3 box on the first login over POP3S, with the shipped signature
 * report attached and the notice that it was decrypted and its signature checked.
 */
class StoredMailPop3Test {

  @TempDir
  Path work;

  @AfterEach
  void forgetLicence() throws Exception {
    ShippedConfiguration.forget();
  }

  @Test
  void storedMailIsReadOverPop3sWithTheReport() throws Exception {
    ShippedConfiguration.use(work);
    Files.writeString(work.resolve("conf/eingang.eml"), "From: praxis@muster.kim.telematik\r\n"
        + "To: empfang@muster.kim.telematik\r\nSubject: Befund\r\nMessage-ID: <alt@muster>\r\n\r\nDer Befund.\r\n");
    final StoredMail mail = new StoredMail();
    mail.setId("<eingang@muster>");
    mail.setPath("eingang.eml");
    final POP3Account account = new POP3Account();
    account.setUsername("empfang");
    account.setPassword("geheim");
    account.setStoredMails(List.of(mail));

    // the mail controller's POP3 user manager finds the account on the plugged cards
    final UserManager users = new UserManager(new MailImapHostManager()) {
      @Override
      public GreenMailUser getUser(String login) {
        return account.getUsername().equals(login) ? new MailAccountUser(account, new CallLogController(null)) : null;
      }
    };
    final Managers managers = new Managers() {
      @Override
      public UserManager getUserManager() {
        return users;
      }

      @Override
      public ImapHostManager getImapHostManager() {
        return users.getImapHostManager();
      }
    };
    final int port = freePort();
    final MyPop3Server server = new MyPop3Server(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_POP3S), managers);
    server.startService();
    assertTrue(server.waitTillRunning(5000));
    try (Socket socket = trustingTls().getSocketFactory().createSocket("127.0.0.1", port)) {
      final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      assertTrue(in.readLine().startsWith("+OK"));
      assertEquals("+OK", send(out, in, "USER empfang"));
      assertEquals("+OK", send(out, in, "PASS geheim"));
      assertTrue(send(out, in, "STAT").startsWith("+OK 1 "));
      assertTrue(send(out, in, "RETR 1").startsWith("+OK"));
      final StringBuilder message = new StringBuilder();
      for (String line = in.readLine(); !".".equals(line); line = in.readLine()) {
        message.append(line).append('\n');
      }
      assertTrue(message.toString().contains("Message-ID: <eingang@muster>"), "the stored id");
      assertTrue(message.toString().contains("Der Befund."));
      assertTrue(message.toString().contains("Die Signatur wurde erfolgreich gepr"));
      assertTrue(message.toString().contains("filename=Signaturpruefungsbericht.pdf"));
    } finally {
      server.stopService();
    }
  }

  private static SSLContext trustingTls() throws Exception {
    final SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] {new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    return context;
  }

  private static String send(final PrintWriter out, final BufferedReader in, final String line) throws Exception {
    out.print(line + "\r\n");
    out.flush();
    return in.readLine();
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return socket.getLocalPort();
    }
  }
}
