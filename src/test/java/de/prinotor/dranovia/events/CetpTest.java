/*
 * Sends one fixed event over CETP to two receivers, the Netty-based CetpServer and EventServer,
 * and checks that every compared field arrives unchanged; CetpMessage.parse is also fed broken
 * frames. Each server runs on its own thread, bound to a free loopback port. awaitRunning polls
 * until the server reports running, and only then does the client send. Listeners put received
 * events into a blocking queue that the test thread polls with a timeout.
 */
package de.prinotor.dranovia.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinotor.dranovia.cetp.server.CetpMessage;
import de.prinotor.dranovia.cetp.server.CetpServer;
import de.prinotor.dranovia.events.client.EventClient;
import de.prinotor.dranovia.events.server.CetpProtocolException;
import de.prinotor.dranovia.events.server.EventServer;
import de.dranovia.ws.conn.eventservice.v7.Event;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * CETP: one event per connection, framed as header, length and event XML.
 */
public class CetpTest {

  @Test
  void eventSentToTheNettyCetpServerArrivesUnchanged() throws Exception {
    final int port = freePort();
    final CetpServer server = new CetpServer(new InetSocketAddress("127.0.0.1", port));
    final BlockingQueue<Event> received = new LinkedBlockingQueue<>();
    // The listener runs on the server's thread; the blocking queue hands the event over to the
    // test thread.
    server.addListener(received::add);
    final Thread thread = new Thread(server);
    thread.start();
    try {
      awaitRunning(server::isRunning);
      EventClient.sendToUri(URI.create("cetp://127.0.0.1:" + port), event());
      // poll returns null after 10 seconds, and assertSameEvent then fails with "no event
      // received" rather than a NullPointerException.
      assertSameEvent(event(), received.poll(10, TimeUnit.SECONDS));
    } finally {
      // The server is closed before the join, and the join is bounded to 10 seconds, so a server
      // thread that does not end cannot hang the test.
      server.close();
      thread.join(10_000);
    }
  }

  @Test
  void eventSentToTheLocalReceiverArrivesUnchanged() throws Exception {
    final int port = freePort();
    final BlockingQueue<Event> received = new LinkedBlockingQueue<>();
    // try-with-resources closes the server at the end; this server thread is not joined.
    try (EventServer server = new EventServer(new InetSocketAddress("127.0.0.1", port))) {
      server.addListener(received::add);
      final Thread thread = new Thread(server);
      thread.start();
      awaitRunning(server::isRunning);
      EventClient.sendToUri(URI.create("cetp://127.0.0.1:" + port), event());
      assertSameEvent(event(), received.poll(10, TimeUnit.SECONDS));
    }
  }

  @Test
  void malformedFramesAreRejected() {
    final byte[] frame = EventCodec.toFrame(event());
    // A frame begins with the four ASCII bytes "CETP".
    assertEquals("CETP", new String(frame, 0, 4, StandardCharsets.US_ASCII));

    final byte[] wrongHeader = frame.clone();
    // Only the first header byte is changed, so the length and body stay intact.
    wrongHeader[0] = 'X';
    assertThrows(CetpProtocolException.class, () -> CetpMessage.parse(wrongHeader));

    // Removing the last byte leaves the body one byte shorter than the length field announces.
    final byte[] truncated = Arrays.copyOf(frame, frame.length - 1);
    assertThrows(CetpProtocolException.class, () -> CetpMessage.parse(truncated));

    final byte[] body = "<Event".getBytes(StandardCharsets.UTF_8);
    // 8 bytes make room for the 4-byte header and the big-endian int length, so the framing is
    // correct, but the body "<Event" is not a complete XML event.
    final byte[] notAnEvent = ByteBuffer.allocate(8 + body.length)
        .put(CetpConstants.HEADER).putInt(body.length).put(body).array();
    assertThrows(CetpProtocolException.class, () -> CetpMessage.parse(notAnEvent));
  }

  private static Event event() {
    final Event event = new Event();
    event.setTopic("CARD/INSERTED");
    event.setType(EventType.OPERATION);
    event.setSeverity(EventSeverityType.INFO);
    event.setSubscriptionID("4711");
    final Event.Message message = new Event.Message();
    final Event.Message.Parameter parameter = new Event.Message.Parameter();
    parameter.setKey("CardHandle");
    // The value holds XML markup characters and a non-ASCII letter, so escaping and the UTF-8
    // round trip are both exercised.
    parameter.setValue("<&> Ä");
    message.getParameter().add(parameter);
    event.setMessage(message);
    return event;
  }

  /**
   * Only the first message parameter is compared, which is all event() creates.
   */
  private static void assertSameEvent(final Event expected, final Event actual) {
    assertNotNull(actual, "no event received");
    assertEquals(expected.getTopic(), actual.getTopic());
    assertEquals(expected.getType(), actual.getType());
    assertEquals(expected.getSeverity(), actual.getSeverity());
    assertEquals(expected.getSubscriptionID(), actual.getSubscriptionID());
    assertEquals(expected.getMessage().getParameter().get(0).getKey(),
        actual.getMessage().getParameter().get(0).getKey());
    assertEquals(expected.getMessage().getParameter().get(0).getValue(),
        actual.getMessage().getParameter().get(0).getValue());
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return socket.getLocalPort();
    }
  }

  /** Waits until a server started on another thread reports running; fails if it never does. */
  public static void awaitRunning(final java.util.function.BooleanSupplier running) throws InterruptedException {
    // At most 100 checks 50 ms apart, about five seconds; the assertion then checks the state once
    // more.
    for (int i = 0; i < 100 && !running.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(running.getAsBoolean(), "server did not start");
  }
}
