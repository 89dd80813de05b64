/*
 * Starts the whole service once for all tests. Setup loads the shipped configuration into a
 * temporary directory, installs a licence with the test-case feature and starts the controller, a
 * Jetty server on a free loopback port and a separately published SOAP event service. Each test
 * then drives one area of the REST interface under /KoPS2.1 through RestAssured and checks status
 * codes and JSON paths. Many tests fetch a template from a .../new endpoint, change a few fields
 * and send it back with PUT. All tests share this service and its stored configuration, so each
 * picks labels of its own to avoid the duplicate checks that the error test triggers on purpose.
 * Teardown stops the endpoint, the server and the controller's services and undoes the static
 * settings.
 */
package de.prinotor.puppetry.rest;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.JettyServerRunner;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.connector.EventServiceEndpoint;
import de.prinotor.puppetry.connector.soap.CallContextSoapHandler;
import de.prinotor.puppetry.connector.soap.SchemaValidationHandler;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.ProductInfo;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.connection.ConError;

import com.unboundid.ldap.sdk.LDAPConnection;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST interface under /KoPS2.1, over HTTP against the service started from the shipped
 * configuration: one test per job group and the error answers of the checks the endpoints rely on.
 */
class RestInterfaceTest {

    @TempDir
    static Path work;

    /**
     * Shared by the REST server and the SOAP endpoint, so both act on the same configuration
     * state.
     */
    private static PuppetryController controller;

    private static JettyServerRunner server;

    /**
     * Kept so the log test can read its published address and teardown can stop it.
     */
    private static Endpoint eventService;

    /**
     * Read from the shipped configuration; the KOM-LE test connects to the directory server on
     * this port.
     */
    private static int ldapPort;

    @BeforeAll
    static void startService() throws Exception {
        // Runs first, so the licence lookup and the controller below see the shipped configuration
        // in the temporary directory.
        ShippedConfiguration.use(work);
        // The log endpoints tested below serve log files and ZIPs of their folders, so logging
        // goes to files for this class. Teardown switches it back to the console.
        ShippedConfiguration.logToFiles();
        // Replaces the product's licence in the manager's private map with one carrying the
        // TEST_CASE feature code. The issue date and properties of the loaded licence are kept.
        Licence licence = LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT);
        licences().put(ShippedConfiguration.PRODUCT, new Licence(ShippedConfiguration.PRODUCT, licence.getIssueDate(), null,
                ProductInfo.Features.TEST_CASE.code(), null, licence.getProperties()));
        ldapPort = ShippedConfiguration.port(work, "ldapPort");
        // Written before the controller starts. This user test-case file, with its single test
        // case TC1, is what the test-case test later finds as the set user_VSDM.
        Path testCases = work.resolve("conf/user/VSDM/testCases_vsdm.xml");
        Files.createDirectories(testCases.getParent());
        Files.writeString(testCases, "<testCases xmlns=\"http://testcase.defintion.ehex\" version=\"1\">"
                + "<contentVersion>2.0</contentVersion><basedOnSpec>Spezifikation 1</basedOnSpec>"
                + "<testCase id=\"TC1\"><name>Hinweis</name><shortDescription>Ein Hinweis an den Tester</shortDescription>"
                + "<initialState><online>true</online></initialState>"
                + "<steps><info><shortDescription>Karte im PS pruefen</shortDescription></info></steps></testCase></testCases>");
        int port = freePort();
        // Fetched after the replacement, so the info carries the patched licence. Its version
        // "test" is what /system/info returns.
        PuppetryInfo info = new PuppetryInfo("test", LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT));
        controller = new PuppetryController(info, () -> { });
        controller.getEventServiceController().start();
        server = new JettyServerRunner(controller, () -> { }, new URL("http://127.0.0.1:" + port));
        server.start();
        // the event service as the connector server publishes it, with the handlers that log its SOAP messages and calls
        eventService = Endpoint.create(new EventServiceEndpoint(controller));
        // The chain pairs schema validation against EventService_SOAP.xsd, which reports
        // E4000_SYNTAX, with the handler that records the call context the log test looks for.
        @SuppressWarnings("rawtypes")
        List<Handler> chain = List.of(new SchemaValidationHandler(RestInterfaceTest.class.getResource("/conn/EventService_SOAP.xsd"),
                ConError.E4000_SYNTAX), new CallContextSoapHandler(controller));
        eventService.getBinding().setHandlerChain(chain);
        // Published on a free port of its own. The log test reads the address back from the
        // endpoint reference instead of storing it.
        eventService.publish("http://127.0.0.1:" + freePort() + "/eventservice");
        // Static defaults for every given() below. Requests that need another target set baseUri
        // or basePath themselves, and teardown calls reset.
        RestAssured.baseURI = "http://127.0.0.1";
        RestAssured.port = port;
        RestAssured.basePath = "/KoPS2.1";
    }

    @AfterAll
    static void stopService() throws Exception {
        // Stops the SOAP endpoint, then the server, then the mail services and the LDAP
        // controller. After that, the directory and logging settings are undone so that other test
        // classes start clean.
        eventService.stop();
        server.stop();
        controller.shutdownMailServices();
        controller.getLdapController().stop();
        ShippedConfiguration.forget();
        RestAssured.reset();
        ShippedConfiguration.logToConsole();
    }

    /**
     * Reads the private field licences of the singleton manager by reflection. The map returned is
     * the manager's own object, so a put changes the licence the whole service sees.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Licence> licences() throws Exception {
        Field field = LicenceManager.class.getDeclaredField("licences");
        field.setAccessible(true);
        return (Map<String, Licence>) field.get(LicenceManager.getInstance());
    }

    /**
     * Binds port 0 on loopback so the system picks a free port, then closes the socket and returns
     * that number for the server to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    void aboutAndLicence() {
        // productCode comes from the patched licence, and version from the PuppetryInfo built with
        // "test".
        given().get("/licence/").then().statusCode(200).body("productCode", equalTo(ShippedConfiguration.PRODUCT));
        given().get("/system/info").then().statusCode(200).body("version", equalTo("test"));
    }

    @Test
    void testerProfileIsKept() {
        // The profile is replaced with two fields and read back in a separate request, so the
        // values persist between calls.
        given().contentType(ContentType.JSON).body(Map.of("psName", "Praxis-PS", "psVersion", "4.2"))
                .put("/profile/").then().statusCode(200).body("psName", equalTo("Praxis-PS"));
        given().get("/profile/").then().statusCode(200).body("psVersion", equalTo("4.2"));
    }

    @Test
    void connectorStateSettingsAndTlsCertificate() throws Exception {
        // DELETE switches the connector offline and PUT switches it back online, both answering
        // 204. The state shows in the online flag of GET /connector/.
        given().delete("/connector/online").then().statusCode(204);
        given().get("/connector/").then().statusCode(200).body("online", equalTo(false));
        given().put("/connector/online").then().statusCode(204);
        given().get("/connector/").then().body("online", equalTo(true));
        // The interval goes in as the string 5 and comes back as the number 5, so the endpoint
        // converts the type.
        given().contentType(ContentType.JSON).body(Map.of("liveProtocolInterval", "5"))
                .put("/connector/settings").then().statusCode(200).body("liveProtocolInterval", equalTo(5));

        // The certificate is served as raw DER bytes, and its subject matches the loopback host
        // the tests use.
        byte[] der = given().get("/connector/tls/cert").then().statusCode(200).extract().asByteArray();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=127.0.0.1"));
    }

    @Test
    void eventsAreListedFiredAndSubscribedTo() throws Exception {
        // The event list is a JSON object keyed by event name, and an event's parameters are keyed
        // by name too. Firing an event answers with the text true.
        Map<String, String> events = given().get("/connector/event").then().statusCode(200).extract().jsonPath().getMap("");
        assertTrue(events.containsKey("CARD_INSERTED"), events.keySet().toString());
        given().get("/connector/event/CARD_INSERTED/params").then().statusCode(200).body("$", hasKey("CardHandle"));
        given().contentType(ContentType.JSON).body(Map.of("CardHandle", "H1"))
                .put("/connector/event/CARD_INSERTED").then().statusCode(200).body(equalTo("true"));

        // A cetp URL on a free port serves as the subscription target. It travels Base64-encoded
        // in the last path segment, so its colons and slashes do not split the path.
        String url = "cetp://127.0.0.1:" + freePort();
        given().put("/connector/event/url/" + Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)))
                .then().statusCode(204);
        given().get("/connector/event/subscription").then().statusCode(200).body("endpoint", hasItem(url));
        // The subscription is also stored in mainConfig.xml in the working directory.
        assertTrue(Files.readString(work.resolve("conf/mainConfig.xml")).contains(url));
    }

    @Test
    void clientSystemTruststoreIsGeneratedDownloadedAndRemoved() throws Exception {
        // Id of the client system that the shipped configuration lists first.
        String standard = "00000000-0000-0000-0000-000000000000";
        given().get("/clientsystem/").then().statusCode(200).body("[0].id", equalTo(standard));
        // A plain-text PUT without a file generates a truststore, which the answer names
        // generated-truststore.p12.
        given().contentType(ContentType.TEXT).put("/clientsystem/" + standard + "/authentication/truststore").then().statusCode(200)
                .body("clientSystem.authenticationData.truststoreName", equalTo("generated-truststore.p12"));
        byte[] truststore = given().get("/clientsystem/" + standard + "/authentication/truststore")
                .then().statusCode(200).extract().asByteArray();
        // The download opens as a PKCS12 store with the password used in this test and is not
        // empty.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(truststore), "123456".toCharArray());
        assertTrue(keyStore.size() > 0);
        // Uploading the store as praxis.p12 answers 204. After DELETE, a download finds nothing
        // and gets 404.
        given().multiPart("file", "praxis.p12", truststore).put("/clientsystem/" + standard + "/authentication/truststore")
                .then().statusCode(204);
        given().delete("/clientsystem/" + standard + "/authentication/truststore").then().statusCode(200);
        given().get("/clientsystem/" + standard + "/authentication/truststore").then().statusCode(404);

        // A single DER certificate is accepted as praxis.cer, yet the stored truststore name takes
        // the .p12 ending.
        byte[] certificate = given().get("/connector/tls/cert").then().statusCode(200).extract().asByteArray();
        given().multiPart("file", "praxis.cer", certificate).put("/clientsystem/" + standard + "/authentication/truststore")
                .then().statusCode(204);
        given().get("/clientsystem/" + standard).then().statusCode(200)
                .body("clientSystem.authenticationData.truststoreName", equalTo("praxis.p12"));
        // Any other file ending is refused with 400 and an answer that names the file.
        given().multiPart("file", "praxis.txt", certificate).put("/clientsystem/" + standard + "/authentication/truststore")
                .then().statusCode(400).body(containsString("praxis.txt"));
    }

    @Test
    void clientIsAddedRenamedAndRemoved() {
        // newClient fills in a template made by the server. The label must be unique across the
        // shared service, because a second client with the same label is rejected.
        Map<String, Object> client = newClient("Praxis A");
        String id = given().contentType(ContentType.JSON).body(client).put("/client/")
                .then().statusCode(200).body("client.label", equalTo("Praxis A")).extract().path("client.id");
        // The new label travels in the path with its space; RestAssured encodes it.
        given().put("/client/" + id + "/label/Praxis B").then().statusCode(200).body("client.label", equalTo("Praxis B"));
        given().get("/client/").then().body("label", hasItem("Praxis B"));
        given().delete("/client/" + id).then().statusCode(204);
        given().get("/client/").then().body("id", not(hasItem(id)));
    }

    @Test
    void terminalIsAddedAndRenamed() {
        String clientId = addClient("Praxis Terminal");
        String terminalId = addTerminal(clientId);
        // Renaming answers with the terminal itself, including a validation result, and the
        // single-terminal view also carries smcKT.
        given().put("/client/" + clientId + "/terminal/" + terminalId + "/label/Empfang").then().statusCode(200)
                .body("name", equalTo("Empfang")).body("validationResult", notNullValue());
        given().get("/client/" + clientId + "/terminal/").then().statusCode(200).body("name", hasItem("Empfang"));
        given().get("/client/" + clientId + "/terminal/" + terminalId).then().statusCode(200).body("smcKT", notNullValue());
    }

    @Test
    void terminalIsConnectedAndDisconnected() {
        String clientId = addClient("Praxis Verbinden");
        // Runtime state lives under /runtime, apart from the configuration paths used to create
        // the terminal.
        String terminal = "/runtime/client/" + clientId + "/terminal/" + addTerminal(clientId);
        given().put(terminal + "/connection/true").then().statusCode(200).body("connected", equalTo(true));
        given().get(terminal).then().statusCode(200).body("ctId", notNullValue()).body("validationResult", notNullValue());
        String smcb = addSmcb("SMC-B Steckplatz");
        // Plugging into slot 1 puts the card under key 1 of terminal.cards. The same PUT without a
        // card id empties that slot, so the key disappears.
        given().put(terminal + "/1/card/" + smcb).then().statusCode(200).body("terminal.cards.1.card.id", equalTo(smcb));
        given().put(terminal + "/1/card").then().statusCode(200).body("terminal.cards", not(hasKey("1")));
        given().put(terminal + "/connection/false").then().statusCode(200).body("connected", equalTo(false));
    }

    @Test
    void smcbIsAddedReadAndRemoved() {
        String id = addSmcb("SMC-B Praxis");
        // Cards made from /healthcard/new are SMC-Bs here. The references list only has to answer
        // 200.
        given().get("/healthcard/" + id).then().statusCode(200).body("label", equalTo("SMC-B Praxis"))
                .body("cardType", equalTo("SMCB")).body("validationResult", notNullValue());
        given().get("/healthcard/").then().body("label", hasItem("SMC-B Praxis"));
        given().get("/healthcard/" + id + "/references").then().statusCode(200);
        given().delete("/healthcard/" + id).then().statusCode(204);
        given().get("/healthcard/").then().body("id", not(hasItem(id)));
    }

    @Test
    void serviceHookIsAddedAndSwitchedOff() {
        String clientId = addClient("Praxis Hook");
        // Services and their methods are JSON objects keyed by name, and CARD_SERVICE carries the
        // label CardService.
        given().get("/runtime/client/servicehook/service").then().statusCode(200).body("CARD_SERVICE.label", equalTo("CardService"));
        given().get("/runtime/client/servicehook/service/CARD_SERVICE/method").then().statusCode(200).body("$", hasKey("VERIFY_PIN"));
        // The template comes without an id, and the server assigns one on save; the error test
        // shows that a preset id is refused.
        Map<String, Object> hook = given().get("/runtime/client/" + clientId + "/servicehook/new").then().statusCode(200)
                .extract().jsonPath().getMap("serviceHook");
        hook.put("service", "CARD_SERVICE");
        hook.put("serviceMethod", "VERIFY_PIN");
        hook.put("active", true);
        String hookId = given().contentType(ContentType.JSON).body(hook).put("/runtime/client/" + clientId + "/servicehook")
                .then().statusCode(200).body("serviceHook.serviceMethod", equalTo("VERIFY_PIN")).extract().path("serviceHook.id");
        // Deactivating keeps the hook, which still appears in the client's list.
        given().put("/runtime/client/" + clientId + "/servicehook/" + hookId + "/active/false").then().statusCode(200)
                .body("serviceHook.active", equalTo(false));
        given().get("/runtime/client/" + clientId + "/servicehook").then().statusCode(200).body("id", hasItem(hookId));
    }

    @Test
    void runtimeClientIsDeactivated() {
        String clientId = addClient("Praxis Laufzeit");
        // A newly added client starts active. The Groovy GPath expression picks it out of the
        // runtime list by id.
        given().get("/runtime/client").then().statusCode(200).body("find { it.id == '" + clientId + "' }.active", equalTo(true));
        given().put("/runtime/client/" + clientId + "/active/false").then().statusCode(200)
                .body("client.id", equalTo(clientId)).body("active", equalTo(false));
        given().get("/runtime/client/" + clientId).then().statusCode(200).body("active", equalTo(false));
    }

    @Test
    void komLeCardGetsItsDirectoryEntry() throws Exception {
        // The template from /komle/new is saved with only its label changed and gets application
        // KOM_LE.
        Map<String, Object> card = given().get("/komle/new").then().statusCode(200).extract().jsonPath().getMap("");
        card.put("label", "KOM-LE Praxis");
        String id = given().contentType(ContentType.JSON).body(card).put("/komle/")
                .then().statusCode(200).body("application", equalTo("KOM_LE")).extract().path("id");
        // Saving the card creates the directory entry uid=<id> under dc=data,dc=vzd on the LDAP
        // server at ldapPort, and deleting the card removes it. The connection stays open for both
        // checks.
        try (LDAPConnection ldap = new LDAPConnection("127.0.0.1", ldapPort)) {
            assertNotNull(ldap.getEntry("uid=" + id + ",dc=data,dc=vzd"));
            given().delete("/komle/" + id).then().statusCode(204);
            assertNull(ldap.getEntry("uid=" + id + ",dc=data,dc=vzd"));
        }
        // card-types maps type names to display names.
        given().get("/komle/card-types").then().statusCode(200).body("SMCB_G21", equalTo("SMC-B G2.1"));
    }

    @Test
    void qesCardIsAddedWithItsQesData() {
        // QES cards come with qesData in their template and are kept apart from /healthcard/,
        // whose list does not contain the new id.
        Map<String, Object> card = given().get("/qes/new").then().statusCode(200).body("qesData", notNullValue())
                .extract().jsonPath().getMap("");
        card.put("label", "HBA Arzt");
        String id = given().contentType(ContentType.JSON).body(card).put("/qes/").then().statusCode(200).extract().path("id");
        given().get("/qes/").then().statusCode(200).body("id", hasItem(id));
        given().get("/healthcard/").then().body("id", not(hasItem(id)));
        given().get("/qes/verify-certificate-values").then().statusCode(200).body("$", hasKey("VALID"));
    }

    @Test
    void insuredCardsForVsdmNfdmAndAmts() {
        // The insured card template sits under ehc. Once saved, it gets application VSDM and does
        // not show in the NFD list.
        Map<String, Object> ehc = given().get("/insuredcard/new").then().statusCode(200).extract().jsonPath().getMap("ehc");
        ehc.put("label", "Versicherte Erika");
        String id = given().contentType(ContentType.JSON).body(ehc).put("/insuredcard/")
                .then().statusCode(200).body("ehc.application", equalTo("VSDM")).extract().path("ehc.id");
        given().get("/insuredcard/").then().statusCode(200).body("id", hasItem(id));
        given().get("/insuredcard/" + id + "/references").then().statusCode(200);
        given().get("/nfd/").then().body("id", not(hasItem(id)));

        // NFDM and EMP_AMTS cards come from their own new endpoints in the same shape, each under
        // ehc.
        given().get("/nfd/new").then().statusCode(200).body("ehc.application", equalTo("NFDM")).body("validationResult", notNullValue());
        Map<String, Object> amts = given().get("/amts/new").then().statusCode(200).extract().jsonPath().getMap("ehc");
        amts.put("label", "Versicherte AMTS");
        given().contentType(ContentType.JSON).body(amts).put("/amts/").then().statusCode(200).body("ehc.application", equalTo("EMP_AMTS"));
        given().get("/amts/").then().body("label", hasItem("Versicherte AMTS"));
    }

    @Test
    void testCaseIsStartedAndCancelled() {
        // The context VSDM lists the set user_VSDM, built from the file written at start-up, with
        // its test case TC1.
        given().queryParam("context", "VSDM").get("/testcaseset/").then().statusCode(200).body("id", hasItem("user_VSDM"));
        given().get("/testcaseset/user_VSDM/testcase").then().statusCode(200).body("id", hasItem("TC1"));
        // Starting makes TC1 the active run. After cancelling, the active-run request answers 204
        // with no body.
        given().post("/testcaseset/user_VSDM/testcase/TC1/start").then().statusCode(200);
        given().get("/testcaseset/testrun/active").then().statusCode(200).body(containsString("TC1"));
        given().post("/testcaseset/testrun/cancel").then().statusCode(204);
        given().get("/testcaseset/testrun/active").then().statusCode(204);
    }

    @Test
    void logsAndLiveInterfaceLog() throws Exception {
        // soap is one of the log types, the same one checked for the SOAP request below.
        given().get("/log/typ").then().statusCode(200).body("$", hasItem("soap"));
        // Firing CARD_REMOVED with handle H-LOG leaves an EVENT entry in the live interface log
        // that names this handle.
        given().contentType(ContentType.JSON).body(Map.of("CardHandle", "H-LOG"))
                .put("/connector/event/CARD_REMOVED").then().statusCode(200);
        given().get("/log/interface/live").then().statusCode(200)
                .body("findAll { it.type == 'EVENT' }.message", hasItem(containsString("H-LOG")));
        given().get("/log/interface/live/count").then().statusCode(200).body(equalTo("0"));
        // DELETE clears the live log and answers true.
        given().delete("/log/interface/live").then().statusCode(200).body(equalTo("true"));

        // a client system's SOAP call, with a context the connector does not know, is in each log and its folder's ZIP
        given().baseUri(eventService.getEndpointReference().toString().replaceAll(".*<Address>(.*)</Address>.*", "$1")).basePath("")
                .contentType("text/xml; charset=utf-8").header("SOAPAction", "\"http://ws.dranovia.de/conn/EventService/v7.2/GetCards\"")
                .body("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                        + "<GetCards xmlns=\"http://ws.dranovia.de/conn/EventService/v7.2\" xmlns:c=\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\">"
                        + "<c:Context><c:MandantId>M-LOG</c:MandantId><c:ClientSystemId>CS-LOG</c:ClientSystemId>"
                        + "<c:WorkplaceId>AP-LOG</c:WorkplaceId></c:Context></GetCards></S:Body></S:Envelope>")
                .post().then().statusCode(500);
        // Expected text per log type for the SOAP request above, which is answered with 500. The
        // base log holds the validateContext call, the soap log the request's WorkplaceId element
        // and the interface log the note on storing the request.
        Map<String, String> call = Map.of("base", "validateContext(M-LOG,CS-LOG,AP-LOG", "soap", "<c:WorkplaceId>AP-LOG</c:WorkplaceId>",
                "interface", "Stored SOAP-Request in CallContext");
        for (Map.Entry<String, String> log : call.entrySet()) {
            // Each log is fetched whole and must contain its text; on failure, the message shows
            // the log content.
            String file = given().get("/log/" + log.getKey()).then().statusCode(200).extract().asString();
            assertTrue(file.contains(log.getValue()), log.getKey() + ": " + file);
            // The folder ZIP is checked by its first entry only, which must be named
            // puppetry-<type>.log and contain the same text.
            byte[] zip = given().get("/log/" + log.getKey() + "/folder").then().statusCode(200).extract().asByteArray();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                ZipEntry entry = in.getNextEntry();
                assertTrue(entry.getName().equals("puppetry-" + log.getKey() + ".log")
                        && new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(log.getValue()), entry.getName());
            }
        }
    }

    @Test
    void backupHoldsTheConfiguration() throws Exception {
        // The backup is a ZIP. The test collects every entry name and requires the four
        // configuration files among them.
        byte[] zip = given().get("/config/sicherung.puppetbox").then().statusCode(200).extract().asByteArray();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertTrue(names.containsAll(List.of("mainConfig.xml", "runtimeData.xml", "userProfile.xml", "system.info")), names.toString());
    }

    @Test
    void tbAuthConfigurationIsSavedAndItsTokensListed() {
        // The configuration is read, one field is changed and the whole map is written back, so
        // the other fields return unchanged.
        Map<String, Object> configuration = given().get("/tbauth/configuration").then().statusCode(200).extract().jsonPath().getMap("");
        configuration.put("renewIdentityAssertion", "user/TBAUTH/assertions/cancelledToken.xml");
        given().contentType(ContentType.JSON).body(configuration).put("/tbauth/configuration").then().statusCode(204);
        given().get("/tbauth/configuration").then().body("renewIdentityAssertion", equalTo("user/TBAUTH/assertions/cancelledToken.xml"));
        // The token list must then name the file set as renewIdentityAssertion.
        given().get("/tbauth/listTokens").then().statusCode(200).body(containsString("cancelledToken.xml"));
    }

    @Test
    void mistakesGetTheCodesErrorAnswers() {
        // Each block triggers one check: the same client sent twice, the same terminal template
        // sent twice, a new hook with a preset id, and a second SMC-B with a taken label. Each is
        // answered with 400 and the exact message.
        Map<String, Object> client = newClient("Praxis Doppelt");
        String clientId = given().contentType(ContentType.JSON).body(client).put("/client/").then().statusCode(200)
                .extract().path("client.id");
        given().contentType(ContentType.JSON).body(client).put("/client/")
                .then().statusCode(400).body(equalTo("Client with label Praxis Doppelt already exists"));

        Map<String, Object> terminal = given().get("/client/" + clientId + "/terminal/new").then().extract().jsonPath().getMap("");
        given().contentType(ContentType.JSON).body(terminal).put("/client/" + clientId + "/terminal/").then().statusCode(200);
        given().contentType(ContentType.JSON).body(terminal).put("/client/" + clientId + "/terminal/")
                .then().statusCode(400).body(equalTo("Terminal with ctId " + terminal.get("ctId") + " already exists"));

        Map<String, Object> hook = given().get("/runtime/client/" + clientId + "/servicehook/new").then().extract().jsonPath().getMap("serviceHook");
        hook.put("id", "schon-vergeben");
        given().contentType(ContentType.JSON).body(hook).put("/runtime/client/" + clientId + "/servicehook")
                .then().statusCode(400).body(equalTo("A new ServiceHook must not have an id"));

        addSmcb("SMC-B Doppelt");
        Map<String, Object> card = given().get("/healthcard/new").then().extract().jsonPath().getMap("");
        card.put("label", "SMC-B Doppelt");
        given().contentType(ContentType.JSON).body(card).put("/healthcard/")
                .then().statusCode(400).body(equalTo("SMCB with label SMC-B Doppelt already exists"));

        // Unknown names give 404 for an event or a log type, and 400 for a subscription id or a
        // client system.
        given().get("/connector/event/NO_SUCH_EVENT/params").then().statusCode(404).body(equalTo("Unable to find event 'NO_SUCH_EVENT'"));
        given().delete("/connector/event/subscription/unbekannt").then().statusCode(400).body(containsString("SubscriptionId"));
        given().get("/log/nosuch").then().statusCode(404).body(equalTo("Log type [nosuch] does not exists!"));
        given().get("/clientsystem/unbekannt").then().statusCode(400);
    }

    @Test
    void webPageAndSwaggerUi() {
        // The start page lies outside /KoPS2.1, so basePath is emptied, and the Swagger UI is
        // reached by its full path the same way. openapi.json uses the default base and lists
        // /licence.
        given().basePath("").get("/").then().statusCode(200).body(containsString("/KoPS2.1/swagger/"));
        given().basePath("").get("/KoPS2.1/swagger/").then().statusCode(200).body(containsString("swagger-ui"));
        given().get("/openapi.json").then().statusCode(200).body(containsString("/licence"));
    }

    /**
     * Every call fetches a fresh template, and the saved terminal must keep its ctId. Sending the
     * same template twice would fail the duplicate ctId check.
     */
    private static String addTerminal(String clientId) {
        Map<String, Object> terminal = given().get("/client/" + clientId + "/terminal/new").then().statusCode(200)
                .extract().jsonPath().getMap("");
        return given().contentType(ContentType.JSON).body(terminal).put("/client/" + clientId + "/terminal/").then().statusCode(200)
                .body("ctId", equalTo(terminal.get("ctId"))).extract().path("id");
    }

    /**
     * The label must be unique, because a second SMC-B with the same label gets 400.
     */
    private static String addSmcb(String label) {
        Map<String, Object> card = given().get("/healthcard/new").then().statusCode(200).extract().jsonPath().getMap("");
        card.put("label", label);
        return given().contentType(ContentType.JSON).body(card).put("/healthcard/").then().statusCode(200)
                .body("label", equalTo(label)).extract().path("id");
    }

    /**
     * Returns the id of the saved client; callers pass labels of their own.
     */
    private static String addClient(String label) {
        return given().contentType(ContentType.JSON).body(newClient(label)).put("/client/").then().statusCode(200)
                .extract().path("client.id");
    }

    /**
     * The template comes from the server under client. workplaceId is set to the label as well, so
     * clients with different labels also differ in their workplace.
     */
    private static Map<String, Object> newClient(String label) {
        Map<String, Object> client = given().get("/client/new").then().statusCode(200).extract().jsonPath().getMap("client");
        client.put("label", label);
        client.put("workplaceId", label);
        return client;
    }
}
