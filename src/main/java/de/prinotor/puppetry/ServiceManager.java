/*
 * Manages the lifecycle of the services behind one PuppetryController: the connector server, a
 * JettyServerRunner on the configured host and port, service directory servers on ports 443 and
 * 80, and the controller's LDAP and mail servers. startServices creates a fresh controller and
 * then starts the connector (only if its configuration is on), the runner and the SDS endpoints,
 * in that order, recording each in endpoints or sdsEndpoints for later stopping. restart() runs a
 * full stop and start on a background thread after a two-second delay. restart(ConnectorServer)
 * restarts only the connector together with LDAP, mail and SDS, and leaves the runner as it is.
 */
package de.prinotor.puppetry;

import de.prinotor.puppetry.controller.BackupController;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.sds.ConnectorServiceDirectoryHandler;
import de.prinotor.puppetry.sds.ServiceDirectoryServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManager implements BackupController {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceManager.class);

    private final String host;
    private final int port;
    private final PuppetryInfo puppetryInfo;

    /**
     * Holds the connector server and the runner; stopAll stops both.
     */
    private List<ServerLifecycle> endpoints;

    /**
     * Stays null between startServices and startSdsServices, so a stop in that window skips SDS.
     */
    private List<ServerLifecycle> sdsEndpoints;

    /**
     * Null until startServices runs, so stopAll or restart(ConnectorServer) called before that
     * throws NullPointerException.
     */
    private PuppetryController controller;

    public ServiceManager(String host, int port, PuppetryInfo puppetryInfo) {
        this.host = host;
        this.port = port;
        this.puppetryInfo = puppetryInfo;
    }

    @Override
    public void restart() {

        // restart returns at once; the two-second wait happens on the new thread, and an interrupt
        // only cuts it short.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                LOG.debug("Ignore error: ", e);
            }

            restartServices();
        }).start();
    }

    private void restartServices() {
        stopAll();
        try {
            // The failure of one endpoint's stop is logged per endpoint, and a failed start is
            // logged instead of being thrown.
            startServices();
        } catch(Exception e) {
            LOG.error("Error restarting the servcies", e);
        }
    }

    public void stopAll() {
        controller.getLdapController().stop();
        controller.getMailServer().stopSmtpServer();
        controller.getMailServer().stopPop3Server();

        stopEndpoints();
        stopSdsEndpoints();
    }

    /**
     * Called by ConnectorServer.setRunning only while its server is null, so the connector is not
     * stopped here and the runner keeps running. If server.start throws, LDAP and mail stay
     * stopped.
     */
    void restart(ConnectorServer server) {
        controller.getLdapController().stop();
        controller.getMailServer().stopSmtpServer();
        controller.getMailServer().stopPop3Server();

        stopSdsEndpoints();

        server.start();
        this.controller = server.getController();
        controller.getLdapController().start();

        controller.getMailServer().startSmtpServer();
        controller.getMailServer().startPop3Server();

        final ConnectorServiceDirectoryHandler sdsHandler = server.getSdsHandler();

        startSdsServices(controller, sdsHandler);
    }

    private void stopEndpoints() {
        if (endpoints != null) {
            for (ServerLifecycle serverLifecycle : endpoints) {
                if (serverLifecycle != null) {
                    try {
                        serverLifecycle.stop();
                    } catch (Exception e) {
                        LOG.error("Error stopping services", e);
                    }
                }
            }
        }
    }

    private void stopSdsEndpoints() {
        if (sdsEndpoints != null) {
            for (ServerLifecycle sdsEndpoint : sdsEndpoints) {
                if (sdsEndpoint != null) {
                    try {
                        sdsEndpoint.stop();
                    } catch (Exception e) {
                        LOG.error("Error stopping sdservices", e);
                    }
                }
            }
        }
    }

    void startServices() {
        try {
            endpoints = new ArrayList<>();
            // endpoints starts empty, and sdsEndpoints stays null until startSdsServices fills it.
            sdsEndpoints = null;

            controller = new PuppetryController(puppetryInfo, this);

            // Remove all existing cards
            try {
                controller.getMailService().clearInsertedCards();
            } catch (ConfigurationException e) {
                LOG.error("Fehler beim initialen L\u00f6schen der gesteckten Karten", e);
            }

            // Service Directory Service
            final ConnectorServiceDirectoryHandler sdsHandler = new ConnectorServiceDirectoryHandler(controller);

            // Connector Service
            final ConnectorServer connectorServer = new ConnectorServer(controller, sdsHandler, this);
            // The connector is recorded before the configuration check, so it can be stopped or
            // switched on later even when it is not started here.
            endpoints.add(connectorServer);

            if (controller.getConnector().getConnectorConfig().isOn()) {

                URL consumedUrl = null;
                Optional<URL> consumedHttpUrl = Optional.empty();
                // A start failure is logged with the bindings that were tried, and startup
                // continues with the runner and SDS.
                try {
                    consumedUrl = connectorServer.getServiceUrl();
                    consumedHttpUrl = connectorServer.getHttpUrl();
                    connectorServer.start();
                } catch (Exception ex) {

                    String bindings;
                    if (consumedUrl != null) {
                        bindings =
                                "Validate that you can use the binding [" +
                                consumedUrl +
                                consumedHttpUrl.map(url -> " and " + url)
                                        .orElse("") +
                                "]!";
                    } else {
                        bindings = "Service URLs could not be determined!";
                    }
                    LOG.warn("Connector Servcies could not be started! {}", bindings, ex);
                }
            }

            controller.dispatch(connectorServer);

            // The runner binds to the host and port given to the constructor.
            final JettyServerRunner jsjgProxyServer = new JettyServerRunner(controller, this, new URL("http://" +host+ ':' +port));

            endpoints.add(jsjgProxyServer);
            jsjgProxyServer.start();

            startSdsServices(controller, sdsHandler);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    private void startSdsServices(PuppetryController controller,
            ConnectorServiceDirectoryHandler sdsHandler) {
        sdsEndpoints = new ArrayList<>();

        final Connector ksConn = controller.getConnectorConfigurator().getConnector();
        final boolean httpActive = ksConn.isServiceOpen();
        final boolean sdsAtTCP80 = ksConn.isSDSOpen();

        if (ksConn.getPort() != 443) {
            // enable the discovery also on port 443 (default port)
            startSdsEndpoint(controller, sdsHandler, ksConn.getHost(), true);
        }

        // Plain SDS on 80 starts when it is requested, unless the HTTP binding is open and already
        // on port 80; with the SDS flag set and the service closed, it always starts.
        if (sdsAtTCP80 && (!httpActive || ksConn.getHttpPort() != 80)) {
            // if the ports 80 is requested for sds but not yet running, start it!
            startSdsEndpoint(controller, sdsHandler, ksConn.getHost(), false);
        }
    }

    private void startSdsEndpoint(PuppetryController controller,
            ConnectorServiceDirectoryHandler sdsHandler, String host, boolean sdsOverSSL) {
        final String scheme = sdsOverSSL ? "https" : "http";
        final int port = sdsOverSSL ? 443 : 80;

        try {
            final URL url = new URL(scheme +"://" + host + ':' + port);
            final ServiceDirectoryServer jettySds = new ServiceDirectoryServer(controller,
                    sdsHandler, url);
            // Added before start, so a server whose start failed still gets a stop attempt from
            // stopSdsEndpoints.
            sdsEndpoints.add(jettySds);
            jettySds.start();
        } catch (Exception e) {
            LOG.warn("Could not start SDS on [{}:{}].", host, port, e);
        }
    }

    /**
     * Rethrows any throwable without having to declare checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
