/*
 * Covers three rules of EventServiceController's subscriptions against a real CETP receiver on a
 * free local port. Setup loads the shipped configuration and adds one client whose principal,
 * client system and workplace match the shared context filter. It then builds the controller on a
 * RuntimeConnector and starts an EventServer whose listener drops every received event into the
 * queue. Each test subscribes the endpoint itself, then sends an event or searches; teardown
 * forgets the configuration and closes the receiver.
 */
package de.prinotor.puppetry.controller;

import static org.assertj.core.api.Assertions.assertThat;

import de.prinotor.dranovia.events.CetpTest;
import de.dranovia.ws.conn.eventservice.v7.Event;
import de.prinotor.dranovia.connector.events.OperationalStateEvent;
import de.prinotor.dranovia.connector.events.TerminalEvent;
import de.prinotor.dranovia.events.server.EventServer;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.runtime.ContextFilter;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event service's subscriptions: an expired one gets no more events and is removed; a search
 * without a mandant (as the test-case validation makes it) finds every subscription; a value with
 * a dollar sign is put into the event's description as written.
 */
class EventSubscriptionsTest {

    @TempDir
    Path work;

    private EventServer receiver;
    private EventServiceController events;
    private Client client;
    /**
     * Filled from the receiver's thread and drained by poll in the tests, hence a blocking queue.
     */
    private final BlockingQueue<Event> received = new LinkedBlockingQueue<>();
    private URI endpoint;
    /**
     * Matches the client created in setup, so events sent for that client pass the filter.
     */
    private final ContextFilter context = new ContextFilter("Mandant", Optional.of("Client-System"), Optional.of("Arbeitsplatz 1"));

    @BeforeEach
    void subscribe() throws Exception {
        ShippedConfiguration.use(work);
        PuppetryConfig config = ConfigurationManager.getInstance().loadPuppetryConfig();
        client = Client.createPersistentClient(new Client());
        client.setLabel("Mandant");
        client.setPrincipalId("Mandant");
        client.setClientSystemId("Client-System");
        client.setWorkplaceId("Arbeitsplatz 1");
        config.addClient(client);
        RuntimeConnector connector = new RuntimeConnector(config, ConfigurationManager.getInstance().load(RuntimeData.class, "1"));
        CallLogController callLog = new CallLogController(connector);
        events = new EventServiceController(connector, callLog, new ConnectorTlsHelper(connector, callLog));

        int port;
        // Port 0 lets the system pick a free port, which is released again so EventServer can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        receiver = new EventServer(new InetSocketAddress("127.0.0.1", port));
        receiver.addListener(received::add);
        new Thread(receiver::checkedRun, "CETP receiver").start();
        // Waits until the server reports running, so no test subscribes before it listens.
        CetpTest.awaitRunning(receiver::isRunning);
        endpoint = URI.create("cetp://127.0.0.1:" + port);
    }

    @AfterEach
    void stop() throws Exception {
        ShippedConfiguration.forget();
        receiver.close();
    }

    @Test
    void expiredSubscriptionReceivesNoEventAndIsRemoved() throws Exception {
        // The termination time lies one second in the past, so the subscription is already expired
        // when it is created.
        events.subscribe(endpoint, Optional.empty(), Optional.of(new Date(System.currentTimeMillis() - 1000)), context,
                Optional.of("CT"), Optional.empty());

        events.sendEventValues(TerminalEvent.TERMINAL_CONNECTED, Optional.of(client), "CT-1", "Kartenterminal 1");

        // Two seconds without an event show that the expired subscription got nothing.
        assertThat(received.poll(2, TimeUnit.SECONDS)).isNull();
        // Searching by the client's mandant and client system finds nothing, so the expired
        // subscription was removed, not only skipped.
        assertThat(events.findSubscriptions(Optional.empty(), "Mandant", "Client-System", Optional.empty())).isEmpty();
    }

    @Test
    void searchWithoutMandantFindsEverySubscription() throws Exception {
        String id = events.subscribe(endpoint, Optional.empty(), Optional.empty(), context, Optional.of("CT"),
                Optional.empty()).getSubscriptionID();

        // Null for mandant and client system means no filter, as in the test-case validation's
        // search, and yields the one subscription.
        assertThat(events.findSubscriptions(Optional.empty(), null, null, Optional.empty()))
                .extracting(subscription -> subscription.getInfo().getSubscriptionID()).containsExactly(id);
    }

    @Test
    void valueWithADollarSignFillsTheDescriptionAsWritten() throws Exception {
        // Subscribes the topic OPERATIONAL_STATE, under which the event sent below is expected to
        // arrive.
        events.subscribe(endpoint, Optional.empty(), Optional.empty(), context, Optional.of("OPERATIONAL_STATE"), Optional.empty());

        // The value CT-$1 would be read as a group reference if used as a regular-expression
        // replacement string; the expectation below requires it verbatim.
        events.sendEventValues(OperationalStateEvent.STATE_TERMINAL_NOT_AVAILABLE, Optional.of(client), "true", "CT-$1");

        Event event = received.poll(20, TimeUnit.SECONDS);
        assertThat(event).isNotNull();
        assertThat(event.getMessage().getParameter()).anySatisfy(parameter -> {
            assertThat(parameter.getKey()).isEqualTo("Bedeutung");
            // The description parameter Bedeutung embeds the value in parentheses, unchanged.
            assertThat(parameter.getValue()).isEqualTo("Bekanntes Kartenterminal(CT-$1) ist nicht verfügbar");
        });
    }
}
