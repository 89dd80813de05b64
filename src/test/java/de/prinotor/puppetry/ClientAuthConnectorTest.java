/*
 * Writes a client-auth connector and one client into a temporary copy of the shipped conf, starts
 * the service in a child JVM through StartedService, and talks to it over REST and TLS. The client
 * system's PKCS#12 store is first uploaded as the truststore. A JAX-WS EventService call then
 * succeeds with the store's key and fails without any key, and a hand-built SOAP body with an
 * unknown element gets an HTTP 500 fault. The child is stopped in finally by closing its stdin.
 * The licence that ShippedConfiguration.use registers is removed after each test.
 */
package de.prinotor.puppetry;

import static io.restassured.RestAssured.given;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.eventservice.v7.GetCardTerminals;
import de.dranovia.ws.conn.eventservice.v7.GetCardTerminalsResponse;
import de.dranovia.ws.conn.eventservice.wsdl.v7.EventService;
import de.dranovia.ws.conn.eventservice.wsdl.v7.EventServicePortType;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started service with CLIENT_AUTH: the connector answers over TLS a client system that shows
 * the certificate of its truststore (uploaded over REST, protected with 123456), refuses one without
 * a certificate, and answers a malformed request with 4000.
 */
class ClientAuthConnectorTest {

    /**
     * Request-context keys of the JAX-WS reference implementation's HTTPS transport; port sets
     * them so each port uses its own socket factory and hostname verifier instead of the JVM
     * defaults.
     */
    private static final String SSL_SOCKET_FACTORY = "com.sun.xml.ws.transport.https.client.SSLSocketFactory";
    private static final String HOSTNAME_VERIFIER = "com.sun.xml.ws.transport.https.client.hostname.verifier";

    /**
     * JUnit makes a fresh folder for each test; it holds the conf copy and is the child JVM's
     * working directory.
     */
    @TempDir
    Path work;

    @AfterEach
    void forget() throws Exception {
        // Removes the licence from LicenceManager's shared map so that later tests in this JVM do
        // not see it.
        ShippedConfiguration.forget();
    }

    @Test
    void connectorAnswersTheClientSystemOfItsCertificateOnly() throws Exception {
        // Must come first: it copies conf and initializes ConfigurationManager, which the load and
        // save below read from and write to.
        ShippedConfiguration.use(work);
        int restPort = freePort();
        int connectorPort = freePort();
        // The same bytes are used twice: uploaded as the connector's truststore and loaded by tls
        // as the client's key store, so the client shows the certificate the connector is given to
        // trust.
        byte[] clientStore = KeyStoreUtils.createTruststore("Primaersystem");
        PuppetryConfig config = ConfigurationManager.getInstance().loadPuppetryConfig();
        Connector connector = config.getConnectorConfig();
        connector.setHost("127.0.0.1");
        connector.setPort(connectorPort);
        connector.setAuthenticationMechanism(AuthenticationMechanism.CLIENT_AUTH);
        connector.setServiceOpen(false);
        connector.setSDSOpen(false);
        connector.setOnline(false);
        Client client = Client.createPersistentClient(new Client());
        client.setLabel("Mandant");
        client.setPrincipalId("Mandant");
        client.setClientSystemId("Client-System");
        client.setWorkplaceId("Arbeitsplatz 1");
        config.addClient(client);
        // Saving writes through ConfigurationManager into the copy under work, which the child
        // reads because that folder is its working directory.
        ConfigurationManager.getInstance().save(config);

        // Launches a JVM with this test's own classpath and passes only the host and REST port, so
        // StartedService gives the licence the TEST_CASE features; stdout and stderr both go into
        // service.log.
        Process service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), StartedService.class.getName(), "127.0.0.1",
                Integer.toString(restPort))
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(work.resolve("service.log").toFile()).start();
        try {
            // Blocks until the log shows STARTED; it throws with the log's text if the child exits
            // or 120 seconds pass.
            awaitStarted(service, work.resolve("service.log"));
            // the client system's store, protected with 123456, is uploaded as the default truststore
            given().multiPart("file", "primaersystem.p12", clientStore)
                    .put("http://127.0.0.1:" + restPort + "/KoPS2.1/clientsystem/00000000-0000-0000-0000-000000000000/authentication/truststore")
                    .then().statusCode(204);
            // The mandant, client system and workplace must match the ids of the client saved
            // above.
            ContextType context = new ContextType("Mandant", "Client-System", "Arbeitsplatz 1", null);
            GetCardTerminals request = new GetCardTerminals();
            request.setContext(context);
            request.setMandantWide(false);

            // With the uploaded store's key, the handshake passes client authentication and the
            // service answers with status OK.
            GetCardTerminalsResponse response = port(connectorPort, tls(clientStore)).getCardTerminals(request);
            assertThat(response.getStatus().getResult()).isEqualTo("OK");

            // Without key managers no client certificate is offered, so the connector refuses the
            // handshake and JAX-WS reports this as a WebServiceException.
            assertThrows(WebServiceException.class, () -> port(connectorPort, tls(null)).getCardTerminals(request));

            // the connector server validates requests against the service's schema: 4000
            HttpsURLConnection http = (HttpsURLConnection) new URL("https://127.0.0.1:" + connectorPort + "/eventservice").openConnection();
            // A raw connection with the same client key, so the malformed body is sent exactly as
            // written rather than being built by JAX-WS.
            http.setSSLSocketFactory(tls(clientStore).getSocketFactory());
            http.setHostnameVerifier((host, session) -> true);
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            http.setRequestProperty("SOAPAction", "\"http://ws.dranovia.de/conn/EventService/v7.2#GetCardTerminals\"");
            http.getOutputStream().write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<GetCardTerminals xmlns=\"http://ws.dranovia.de/conn/EventService/v7.2\"><Unknown/></GetCardTerminals>"
                    + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
            // getResponseCode sends the request; the fault that comes with status 500 must be read
            // from getErrorStream, not getInputStream.
            assertThat(http.getResponseCode()).isEqualTo(500);
            try (InputStream fault = http.getErrorStream()) {
                assertThat(new String(fault.readAllBytes(), StandardCharsets.UTF_8)).contains(":Code>4000</");
            }
        } finally {
            // Closing stdin ends StartedService's read loop, so it stops its services and exits;
            // if it is still running after 30 seconds, it is killed.
            service.getOutputStream().close();
            if (!service.waitFor(30, TimeUnit.SECONDS)) {
                service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Builds a new port on every call, so each one carries its own endpoint on the connector's
     * loopback port and its own TLS settings.
     */
    private static EventServicePortType port(int connectorPort, SSLContext tls) {
        EventServicePortType port = new EventService().getEventServicePort();
        BindingProvider binding = (BindingProvider) port;
        binding.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, "https://127.0.0.1:" + connectorPort + "/eventservice");
        binding.getRequestContext().put(SSL_SOCKET_FACTORY, tls.getSocketFactory());
        binding.getRequestContext().put(HOSTNAME_VERIFIER, (HostnameVerifier) (host, session) -> true);
        return port;
    }

    /** TLS 1.2 with the client's key, if any; the connector's certificate is not checked here. */
    private static SSLContext tls(byte[] pkcs12) throws Exception {
        // If keys stays null, init uses the provider's default key managers; these hold no key
        // unless a javax.net.ssl.keyStore system property is set, so no client certificate is
        // sent.
        KeyManager[] keys = null;
        if (pkcs12 != null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pkcs12), "123456".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store and its key entry share one password, which the factory needs to unlock
            // the private key.
            factory.init(store, "123456".toCharArray());
            keys = factory.getKeyManagers();
        }
        // Accepts any server chain, so the connector's own certificate needs no truststore on this
        // side.
        TrustManager trustAll = new X509TrustManager() {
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
        };
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys, new TrustManager[] { trustAll }, null);
        return context;
    }

    private static void awaitStarted(Process service, Path log) throws Exception {
        // The log file exists only once the child has written to it, hence the exists check before
        // each read.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
        while (System.currentTimeMillis() < deadline) {
            if (Files.exists(log) && Files.readString(log, StandardCharsets.UTF_8).contains("STARTED")) {
                return;
            }
            // A dead child will never print STARTED, so the loop stops early and the error carries
            // whatever it logged.
            if (!service.isAlive()) {
                break;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The service did not start:\n" + (Files.exists(log) ? Files.readString(log) : ""));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed before returning, so the
        // service can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
