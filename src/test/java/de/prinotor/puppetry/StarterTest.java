package de.prinotor.puppetry;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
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
 * that the REST server, the connector's SOAP services and the service directory answer.
 */
class StarterTest {

    @TempDir
    Path work;

    @Test
    void startedServiceAnswersOnRestConnectorAndServiceDirectory() throws Exception {
        final int restPort = freePort();
        final int connectorPort = freePort();
        copyConf(Paths.get("conf"), work.resolve("conf"));
        setConnector(work.resolve("conf/mainConfig.xml"), connectorPort);

        final Process service = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                StartedService.class.getName(), "127.0.0.1", Integer.toString(restPort),
                ProductInfo.Features.NO_SOAP_SCHEMA_VAL.code())
                .directory(work.toFile())
                .redirectErrorStream(true)
                .redirectOutput(work.resolve("service.log").toFile())
                .start();
        try {
            awaitStarted(service, work.resolve("service.log"));
            final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

            final HttpResponse<String> info = get(http, "http://127.0.0.1:" + restPort + "/KoPS2.1/licence");
            assertThat(info.statusCode()).isEqualTo(200);

            final HttpResponse<String> wsdl = get(http, "http://127.0.0.1:" + connectorPort + "/eventservice?wsdl");
            assertThat(wsdl.statusCode()).isEqualTo(200);
            assertThat(wsdl.body()).contains("definitions");

            final HttpResponse<String> sds = get(http, "http://127.0.0.1:" + connectorPort + "/connector.sds");
            assertThat(sds.statusCode()).isEqualTo(200);
            assertThat(sds.body()).contains("EventService", "CardService", "SignatureService");

            // the licence's NO_SOAP_SCHEMA_VAL turns the schema validation off: no 4000 for a malformed request
            final HttpResponse<String> malformed = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + connectorPort + "/eventservice"))
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .header("SOAPAction", "\"http://ws.dranovia.de/conn/EventService/v7.2#GetCardTerminals\"")
                    .POST(HttpRequest.BodyPublishers.ofString("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                            + "<GetCardTerminals xmlns=\"http://ws.dranovia.de/conn/EventService/v7.2\"><Unknown/></GetCardTerminals>"
                            + "</S:Body></S:Envelope>"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertThat(malformed.body()).contains("Fault").doesNotContain(":Code>4000<");
        } finally {
            service.getOutputStream().close();
            if (!service.waitFor(30, TimeUnit.SECONDS)) {
                service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    private static HttpResponse<String> get(HttpClient http, String url) throws IOException, InterruptedException {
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
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void copyConf(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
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
        factory.setNamespaceAware(true);
        final Document document = factory.newDocumentBuilder().parse(mainConfig.toFile());
        setText(document, "host", "127.0.0.1");
        setText(document, "port", Integer.toString(port));
        setText(document, "authenticationMechanism", "NONE");
        setText(document, "serviceOpen", "false");
        setText(document, "sdsOpen", "false");
        setText(document, "on", "true");
        setText(document, "online", "false");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
                new StreamResult(mainConfig.toFile()));
    }

    private static void setText(Document document, String name, String value) {
        final NodeList nodes = document.getElementsByTagNameNS("*", name);
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            node.setTextContent(value);
        }
    }
}
