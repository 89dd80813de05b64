/*
 * Runs the service directory end to end: a controller is built from the shipped configuration
 * placed in a temporary folder, a card service and an event service are registered with a
 * directory handler, and a server on a free local port serves the listing. The test fetches
 * /connector.sds over HTTP and checks that the listing requires TLS and points to https URLs on
 * the connector's configured port. The teardown undoes both the server and the configuration, so
 * no state carries into later tests.
 */
package de.prinotor.puppetry.sds;

import static org.assertj.core.api.Assertions.assertThat;

import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.connector.CardService2;
import de.prinotor.puppetry.connector.EventServiceEndpoint;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Version;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service directory server lists the registered services with their TLS endpoints on the
 * connector's port.
 */
class ServiceDirectoryTest {

    @TempDir
    Path work;

    private ServiceDirectoryServer server;

    @AfterEach
    void stop() throws Exception {
        // The server stays null if the test fails before it is created, so stopping only happens
        // when it exists.
        if (server != null) {
            server.stop();
        }
        // Undoes ShippedConfiguration.use(work) so the next test starts without this temporary
        // configuration.
        ShippedConfiguration.forget();
    }

    @Test
    void directoryListsTheRegisteredServices() throws Exception {
        // The main config read next lives under work, so use has to run before the file is read.
        ShippedConfiguration.use(work);
        Path main = work.resolve("conf/mainConfig.xml");
        // The file is edited before the controller is constructed, so the controller reads the
        // online flag set to false.
        Files.writeString(main, Files.readString(main).replace("<online>true</online>", "<online>false</online>"));
        PuppetryController controller = new PuppetryController(
                new PuppetryInfo("test", LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT)), () -> { });
        ConnectorServiceDirectoryHandler directory = new ConnectorServiceDirectoryHandler(controller);
        directory.addServiceInformation("cardservice", new CardService2(controller, new Version(8, 1, 2)));
        directory.addServiceInformation("eventservice", new EventServiceEndpoint(controller));
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed again so the
        // directory server can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ServiceDirectoryServer(controller, directory, new URL("http://127.0.0.1:" + port));
        server.start();

        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/connector.sds").openConnection();
        assertThat(http.getResponseCode()).isEqualTo(200);
        String sds;
        try (InputStream in = http.getInputStream()) {
            sds = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The expected URLs use the connector's configured port, not the directory's port, so the
        // listing must send clients to the connector.
        int connectorPort = controller.getConnector().getConnectorConfig().getPort();
        assertThat(sds).contains("TLSMandatory>true<", "CardService", "EventService",
                "https://127.0.0.1:" + connectorPort + "/cardservice", "https://127.0.0.1:" + connectorPort + "/eventservice");
    }
}
