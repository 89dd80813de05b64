/*
 * Captures the Starter logger's output in a logback ListAppender and starts Starter's private CETP
 * receiver through reflection on a free loopback port. It then sends a CARD/INSERTED event with
 * EventClient until a log entry appears. The appender and the logger's earlier level are restored
 * in finally, because the logger is shared by the whole JVM.
 */
package de.prinotor.puppetry;

import static org.assertj.core.api.Assertions.assertThat;

import de.dranovia.ws.conn.eventservice.v7.Event;
import de.prinotor.dranovia.events.client.EventClient;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The local CETP receiver, started as Starter starts it for -Dpuppetry.localCETP=true (here on
 * 127.0.0.1 and a free port instead of port 4242), logs the event of a frame sent to it.
 */
class LocalCetpReceiverTest {

    @Test
    void receiverLogsTheEventOfAFrame() throws Exception {
        Logger log = (Logger) LoggerFactory.getLogger(Starter.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        log.addAppender(appender);
        // This can be null, meaning the level is inherited; setting null back in finally restores
        // that inheritance.
        Level level = log.getLevel();
        // INFO lets the receiver's message through even if the configured level is higher.
        log.setLevel(Level.INFO);
        try {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            // Reflection is used because the method is private; it gets the test's host and free
            // port in place of the usual ones.
            Method start = Starter.class.getDeclaredMethod("startLocalCetpServer", String.class, int.class);
            start.setAccessible(true);
            start.invoke(new Starter(), "127.0.0.1", port);

            Event event = new Event();
            event.setTopic("CARD/INSERTED");
            // sent again until the receiver, started on its own thread, listens and logs it
            for (int i = 0; i < 100 && appender.list.isEmpty(); i++) {
                try {
                    EventClient.sendToUri(URI.create("cetp://127.0.0.1:" + port), event);
                    Thread.sleep(200);
                } catch (Exception notListeningYet) {
                    Thread.sleep(50);
                }
            }
            // Any one entry is enough, since Starter may log other INFO messages as well.
            assertThat(appender.list).anySatisfy(entry -> assertThat(entry.getFormattedMessage()).startsWith("Received event"));
        } finally {
            log.detachAppender(appender);
            log.setLevel(level);
        }
    }
}
