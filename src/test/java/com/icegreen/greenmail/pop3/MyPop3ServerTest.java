/*
 * Starts the POP3 server on a free loopback port with authentication required and one account. It
 * then speaks raw POP3 over a socket to check that unknown users and wrong passwords are refused
 * and that STAT works only after the right password. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.icegreen.greenmail.pop3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The KOM-LE POP3 server: a mailbox opens only with its account's password.
 */
class MyPop3ServerTest {

  @Test
  void loginNeedsTheAccountsPassword() throws Exception {
    final Managers managers = new Managers();
    managers.getUserManager().setAuthRequired(true);
    managers.getUserManager().createUser("praxis@muster.kim.telematik", "praxis", "geheim");
    final int port = freePort();
    final MyPop3Server server = new MyPop3Server(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_POP3), managers);
    server.startService();
    assertTrue(server.waitTillRunning(5000));
    try (Socket socket = new Socket("127.0.0.1", port)) {
      final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
      final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      assertTrue(in.readLine().startsWith("+OK"));

      assertTrue(send(out, in, "USER unbekannt").startsWith("-ERR"));
      assertEquals("+OK", send(out, in, "USER praxis"));
      // After the failed PASS the session still accepts another PASS without a new USER, which the
      // correct login below relies on.
      assertTrue(send(out, in, "PASS falsch").startsWith("-ERR"));
      assertTrue(send(out, in, "STAT").startsWith("-ERR"), "no mailbox before the login");
      assertEquals("+OK", send(out, in, "PASS geheim"));
      assertEquals("+OK 0 0", send(out, in, "STAT"));
    } finally {
      server.stopService();
    }
  }

  private static String send(final PrintWriter out, final BufferedReader in, final String line) throws Exception {
    // POP3 lines end in CRLF, so the terminator is written explicitly instead of using println's
    // platform separator. Auto-flush fires only for println, hence the explicit flush.
    out.print(line + "\r\n");
    out.flush();
    return in.readLine();
  }

  private static int freePort() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed before returning so the server
    // can bind that number.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return socket.getLocalPort();
    }
  }
}
