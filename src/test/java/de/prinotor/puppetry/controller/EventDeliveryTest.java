/*
 * Checks one path end to end. A client system subscribes a CETP endpoint for the topic CT through
 * EventServiceController, the controller sends a terminal event, and a local EventServer receives
 * it exactly once while CallLogController records an EVENT entry. The controller, call log and TLS
 * helper all share one RuntimeConnector, built from the shipped configuration plus one added
 * client. Teardown forgets the configuration and closes the receiver if it was started.
 */
package de.prinotor.puppetry.controller;

import static org.assertj.core.api.Assertions.assertThat;

import de.prinotor.dranovia.events.CetpTest;
import de.dranovia.ws.conn.eventservice.v7.Event;
import de.prinotor.dranovia.connector.events.TerminalEvent;
import de.prinotor.dranovia.events.server.EventServer;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.livelog.LogEntryType;
import de.prinotor.puppetry.domain.runtime.ContextFilter;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.prinotor.puppetry.domain.runtime.SubscriptionInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An event of the connector reaches the CETP endpoint of a client system's subscription, and the
 * live log records it.
 */
class EventDeliveryTest {

    @TempDir
    Path work;

    private EventServer receiver;

    @BeforeEach
    void loadShippedConfiguration() throws Exception {
        ShippedConfiguration.use(work);

    }

    @AfterEach
    void stop() throws Exception {
        ShippedConfiguration.forget();
        // The receiver is null when the test failed before starting it.
        if (receiver != null) {
            receiver.close();
        }
    }

    @Test
    void eventReachesTheSubscribedEndpointOnce() throws Exception {
        PuppetryConfig config = ConfigurationManager.getInstance().loadPuppetryConfig();
        Client client = Client.createPersistentClient(new Client());
        client.setLabel("Mandant");
        client.setPrincipalId("Mandant");
        client.setClientSystemId("Client-System");
        client.setWorkplaceId("Arbeitsplatz 1");
        config.addClient(client);
        RuntimeConnector connector = new RuntimeConnector(config, ConfigurationManager.getInstance().load(RuntimeData.class, "1"));
        CallLogController callLog = new CallLogController(connector);
        EventServiceController events = new EventServiceController(connector, callLog, new ConnectorTlsHelper(connector, callLog));

        BlockingQueue<Event> received = new LinkedBlockingQueue<>();
        int port;
        // A socket bound to port 0 gets a free port from the system. It is closed before
        // EventServer binds that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        receiver = new EventServer(new InetSocketAddress("127.0.0.1", port));
        receiver.addListener(received::add);
        // The server runs on its own thread, and awaitRunning waits for isRunning, so the
        // subscription points at a listening endpoint.
        new Thread(receiver::checkedRun, "CETP receiver").start();
        CetpTest.awaitRunning(receiver::isRunning);

        URI endpoint = URI.create("cetp://127.0.0.1:" + port);
        // The filter matches the principal, client system and workplace of the client added above.
        ContextFilter context = new ContextFilter("Mandant", Optional.of("Client-System"), Optional.of("Arbeitsplatz 1"));
        SubscriptionInfo subscription = events.subscribe(endpoint, Optional.empty(), Optional.empty(), context, Optional.of("CT"), Optional.empty());
        // Subscribing the same endpoint, filter and topic again returns the existing subscription
        // id. A second subscription would show up below as a second event.
        SubscriptionInfo again = events.subscribe(endpoint, Optional.empty(), Optional.empty(), context, Optional.of("CT"), Optional.empty());
        assertThat(again.getSubscriptionID()).isEqualTo(subscription.getSubscriptionID());

        // TERMINAL_CONNECTED falls under the subscribed topic CT and arrives with the topic
        // CT/CONNECTED.
        events.sendEventValues(TerminalEvent.TERMINAL_CONNECTED, Optional.of(client), "CT-1", "Kartenterminal 1");

        // Delivery is asynchronous, so the test waits up to 20 seconds for the first event.
        Event event = received.poll(20, TimeUnit.SECONDS);
        assertThat(event).isNotNull();
        assertThat(event.getTopic()).isEqualTo("CT/CONNECTED");
        assertThat(event.getSubscriptionID()).isEqualTo(subscription.getSubscriptionID());
        // No second event within one second confirms that the repeated subscribe did not double
        // delivery.
        assertThat(received.poll(1, TimeUnit.SECONDS)).isNull();
        // The live log entry names both the topic and the endpoint the event was sent to.
        assertThat(callLog.getCalls()).anySatisfy(entry -> {
            assertThat(entry.getType()).isEqualTo(LogEntryType.EVENT);
            assertThat(entry.getMessage()).contains("CT/CONNECTED", endpoint.toString());
        });
    }

}
