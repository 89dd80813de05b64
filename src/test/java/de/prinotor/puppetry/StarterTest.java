/*
 * Two end-to-end tests. Each copies the shipped conf into a temporary folder, edits the copied
 * mainConfig.xml through DOM, and runs StartedService in a child JVM that writes to service.log.
 * The first test passes NO_SOAP_SCHEMA_VAL and checks the REST licence resource, the event service
 * WSDL, the service directory and a malformed SOAP request over plain HTTP. The second stores its
 * edited mainConfig.xml in the shipped backup archive, creates a client, terminal, health card and
 * profile over REST, then posts a reset and polls until the restarted service has no clients. Each
 * child is stopped by closing its stdin.
 */
package de.prinotor.puppetry;

import static io.restassured.RestAssured.given;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.nullValue;

import io.restassured.builder.RequestSpecBuilder;
import io.restassured.http.ContentType;
import io.restassured.specification.RequestSpecification;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import de.prinotor.puppetry.domain.ProductInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Starts the service the way Starter.startService does, with the shipped configuration, and checks
 * that the REST server, the connector's SOAP services and the service directory answer, and that the
 * factory reset restarts it with the shipped configuration.
 */
class StarterTest {

    /**
     * A fresh folder for each test, used as the child's working directory, so its relative conf/
     * resolves to the copy.
     */
    @TempDir
    Path work;

    @Test
    void startedServiceAnswersOnRestConnectorAndServiceDirectory() throws Exception {
        final int restPort = freePort();
        final int connectorPort = freePort();
        copyConf(Paths.get("conf"), work.resolve("conf"));
        // Every element with one of setConnector's local names is rewritten, wherever it sits in
        // the file.
        setConnector(work.resolve("conf/mainConfig.xml"), connectorPort);

        // The third argument becomes the licence's features code in StartedService.
        final Process service = start(restPort, ProductInfo.Features.NO_SOAP_SCHEMA_VAL.code());
        try {
            final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

            final HttpResponse<String> info = get(http, "http://127.0.0.1:" + restPort + "/KoPS2.1/licence");
            assertThat(info.statusCode()).isEqualTo(200);

            // The ?wsdl query returns the service description, whose root element is named
            // definitions.
            final HttpResponse<String> wsdl = get(http, "http://127.0.0.1:" + connectorPort + "/eventservice?wsdl");
            assertThat(wsdl.statusCode()).isEqualTo(200);
            assertThat(wsdl.body()).contains("definitions");

            final HttpResponse<String> sds = get(http, "http://127.0.0.1:" + connectorPort + "/connector.sds");
            assertThat(sds.statusCode()).isEqualTo(200);
            // The service directory must list at least these three services by name.
            assertThat(sds.body()).contains("EventService", "CardService", "SignatureService");

            // the licence's NO_SOAP_SCHEMA_VAL turns the schema validation off: no 4000 for a malformed request
            final HttpResponse<String> malformed = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + connectorPort + "/eventservice"))
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .header("SOAPAction", "\"http://ws.dranovia.de/conn/EventService/v7.2#GetCardTerminals\"")
                    .POST(HttpRequest.BodyPublishers.ofString("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                            + "<GetCardTerminals xmlns=\"http://ws.dranovia.de/conn/EventService/v7.2\"><Unknown/></GetCardTerminals>"
                            + "</S:Body></S:Envelope>"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            // A fault is still expected for the unknown element; only the validation code must be
            // absent.
            assertThat(malformed.body()).contains("Fault").doesNotContain(":Code>4000<");
        } finally {
            stop(service);
        }
    }

    @Test
    void resetBringsBackTheShippedConfigurationAndRestarts() throws Exception {
        final int restPort = freePort();
        copyConf(Paths.get("conf"), work.resolve("conf"));
        setConnector(work.resolve("conf/mainConfig.xml"), freePort());
        // the shipped backup restores mainConfig.xml: the restarted connector keeps the free port of the copy
        try (FileSystem backup = FileSystems.newFileSystem(work.resolve("conf/puppetbox"))) {
            // REPLACE_EXISTING is needed because the archive already holds a mainConfig.xml entry.
            Files.copy(work.resolve("conf/mainConfig.xml"), backup.getPath("mainConfig.xml"), StandardCopyOption.REPLACE_EXISTING);
        }

        final Process service = start(restPort, ProductInfo.Features.TEST_CASE.code());
        try {
            final RequestSpecification rest = new RequestSpecBuilder().setBaseUri("http://127.0.0.1:" + restPort + "/KoPS2.1").build();
            // The template sits under "client"; after the edit it is put back, and the saved
            // client's id is read from the reply.
            final Map<String, Object> client = given(rest).get("/client/new").then().statusCode(200).extract().jsonPath().getMap("client");
            client.put("label", "Praxis Reset");
            client.put("workplaceId", "Praxis Reset");
            final String clientId = given(rest).contentType(ContentType.JSON).body(client).put("/client/").then().statusCode(200)
                    .extract().path("client.id");
            // An empty path takes the whole JSON body as the template map.
            final Map<String, Object> terminal = given(rest).get("/client/" + clientId + "/terminal/new").then().extract().jsonPath().getMap("");
            given(rest).contentType(ContentType.JSON).body(terminal).put("/client/" + clientId + "/terminal/").then().statusCode(200);
            final Map<String, Object> card = given(rest).get("/healthcard/new").then().extract().jsonPath().getMap("");
            card.put("label", "SMC-B Reset");
            given(rest).contentType(ContentType.JSON).body(card).put("/healthcard/").then().statusCode(200);
            // Each resource is saved so that the reset has something to remove; the checks after
            // it expect all of them gone.
            given(rest).contentType(ContentType.JSON).body(Map.of("psName", "Praxis-PS")).put("/profile/").then().statusCode(200);

            // 204 only confirms the request; the restart happens after it, hence the polling
            // below.
            given(rest).post("/config/reset").then().statusCode(204);

            final long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
            // the running controller keeps its clients in memory: only the restarted one has none
            while (!hasNoClients(rest)) {
                // Checked on every pass, so the test fails once 60 seconds go by without an empty
                // client list.
                assertThat(System.currentTimeMillis()).as("the service restarts without clients").isLessThan(deadline);
                Thread.sleep(500);
            }
            // "$" is the root of the JSON array, so no health card may remain, and the profile's
            // psName must be null.
            given(rest).get("/healthcard/").then().statusCode(200).body("$", empty());
            given(rest).get("/profile/").then().statusCode(200).body("psName", nullValue());
        } finally {
            stop(service);
        }
    }

    private static boolean hasNoClients(RequestSpecification rest) {
        try {
            return given(rest).get("/client/").then().statusCode(200).extract().jsonPath().getList("").isEmpty();
        } catch (Exception | AssertionError e) {
            return false; // the REST server is being restarted
        }
    }

    private Process start(int restPort, String features) throws Exception {
        // The same launch as in ClientAuthConnectorTest, plus the features code as the third
        // argument.
        final Process service = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                StartedService.class.getName(), "127.0.0.1", Integer.toString(restPort), features)
                .directory(work.toFile())
                .redirectErrorStream(true)
                .redirectOutput(work.resolve("service.log").toFile())
                .start();
        awaitStarted(service, work.resolve("service.log"));
        return service;
    }

    private static void stop(Process service) throws Exception {
        service.getOutputStream().close();
        if (!service.waitFor(30, TimeUnit.SECONDS)) {
            service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static HttpResponse<String> get(HttpClient http, String url) throws IOException, InterruptedException {
        // Each request may take up to 30 seconds, on top of the client's 10-second connect
        // timeout.
        return http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void awaitStarted(Process service, Path log) throws Exception {
        final long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
        while (System.currentTimeMillis() < deadline) {
            if (Files.exists(log) && Files.readString(log, StandardCharsets.UTF_8).contains("STARTED")) {
                return;
            }
            if (!service.isAlive()) {
                break;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The service did not start:\n" + (Files.exists(log) ? Files.readString(log) : ""));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose; the socket is closed before the port is handed to the child.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void copyConf(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path is taken from the source tree and resolved against the target,
                // so subfolders keep their place.
                final Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }

    /**
     * The connector answers on 127.0.0.1 and the free port, in plain HTTP, and stays offline so no
     * mail or directory server is started.
     */
    private static void setConnector(Path mainConfig, int port) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getElementsByTagNameNS: a parser that is not namespace-aware makes nodes with
        // no local name, and the lookup would then find nothing.
        factory.setNamespaceAware(true);
        final Document document = factory.newDocumentBuilder().parse(mainConfig.toFile());
        setText(document, "host", "127.0.0.1");
        setText(document, "port", Integer.toString(port));
        setText(document, "authenticationMechanism", "NONE");
        setText(document, "serviceOpen", "false");
        setText(document, "sdsOpen", "false");
        setText(document, "on", "true");
        setText(document, "online", "false");
        // An identity transform writes the changed document back over the same file.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
                new StreamResult(mainConfig.toFile()));
    }

    private static void setText(Document document, String name, String value) {
        // "*" matches every namespace, so all elements with this local name change at any depth; a
        // name that is absent changes nothing.
        final NodeList nodes = document.getElementsByTagNameNS("*", name);
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            node.setTextContent(value);
        }
    }
}
