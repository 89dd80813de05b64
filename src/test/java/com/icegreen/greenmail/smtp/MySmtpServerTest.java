package com.icegreen.greenmail.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHostManagerImpl;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.ServerSetup;

import de.prinotor.puppetry.controller.CallLogController;
import de.prinotor.puppetry.controller.mail.MailAccountUser;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAccount;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAntwortverhalten;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * The KOM-LE SMTPS server answers MAIL FROM as the sender's SMTP account is set to answer; a sender
 * without an account gets "user name incomplete".
 */
class MySmtpServerTest {

  @Test
  void mailFromFollowsTheSendersConfiguredAnswer() throws Exception {
    final Map<String, GreenMailUser> senders = new HashMap<>();
    senders.put("praxis@muster.kim.telematik", user(SMTPAntwortverhalten.ERFOLGSFALL));
    senders.put("abgelehnt@muster.kim.telematik", user(SMTPAntwortverhalten.FALSCHE_AUTHENTISIERUNG));
    // the mail controller's user manager finds the sender by the VZD addresses of the plugged cards
    final UserManager users = new UserManager(new ImapHostManagerImpl()) {
      @Override
      public GreenMailUser getUserByEmail(String email) {
        return senders.get(email);
      }
    };
    final Managers managers = new Managers() {
      private final SmtpManager smtpManager = new SmtpManager(getImapHostManager(), users);

      @Override
      public SmtpManager getSmtpManager() {
        return smtpManager;
      }
    };
    final int port = freePort();
    final MySmtpServer server = new MySmtpServer(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS), managers);
    server.startService();
    assertTrue(server.waitTillRunning(5000));
    try (Socket socket = trustingTls().getSocketFactory().createSocket("127.0.0.1", port)) {
      final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      assertTrue(in.readLine().startsWith("220"));
      send(out, "EHLO client");
      assertTrue(in.readLine().startsWith("250-"));
      assertEquals("250-DSN", in.readLine());
      assertEquals("250 AUTH PLAIN", in.readLine());

      assertTrue(send(out, in, "MAIL FROM:<abgelehnt@muster.kim.telematik>").startsWith("535 "));
      assertTrue(send(out, in, "MAIL FROM:<fremd@muster.kim.telematik>").startsWith("553 "));
      assertTrue(send(out, in, "MAIL FROM:<kein Absender>").startsWith("553 "), "malformed address");
      assertEquals("250 OK", send(out, in, "MAIL FROM:<praxis@muster.kim.telematik> RET=HDRS"));
      assertEquals("250 OK", send(out, in, "RCPT TO:<empfang@muster.kim.telematik> NOTIFY=SUCCESS"));
    } finally {
      server.stopService();
    }
  }

  private static MailAccountUser user(SMTPAntwortverhalten answer) {
    final SMTPAccount account = new SMTPAccount();
    account.setAntwortverhalten(answer);
    return new MailAccountUser(account, new CallLogController(null));
  }

  static SSLContext trustingTls() throws Exception {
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

  private static void send(final PrintWriter out, final String line) {
    out.print(line + "\r\n");
    out.flush();
  }

  private static String send(final PrintWriter out, final BufferedReader in, final String line) throws Exception {
    send(out, line);
    return in.readLine();
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return socket.getLocalPort();
    }
  }
}
