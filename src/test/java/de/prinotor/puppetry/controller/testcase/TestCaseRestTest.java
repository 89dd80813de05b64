/*
 * Starts the service on a temporary copy of the shipped configuration with free ports, adds a
 * client with one local terminal and an SMC-B, writes a test case file under conf/user/VSDM, and
 * drives runs through the REST API with RestAssured. The event service is published as a JAX-WS
 * endpoint whose handler chain validates requests against the schema and hands them to the
 * controller's call context. A background thread plays the client system: it waits until the
 * active step has started and then sends GetCards, which the insert-card validators must
 * recognise. All tests share the static controller, server, client and card created once in
 * startService, and tests that change the profile, licence or reports restore them in finally
 * blocks.
 */
package de.prinotor.puppetry.controller.testcase;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.eventservice.v7.GetCards;
import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.dranovia.connector.PortFactory;
import de.prinotor.puppetry.JettyServerRunner;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.connector.EventServiceEndpoint;
import de.prinotor.puppetry.connector.soap.CallContextSoapHandler;
import de.prinotor.puppetry.connector.soap.SchemaValidationHandler;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.testcase.validation.CallRecognizer;
import de.prinotor.puppetry.domain.ProductInfo;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.testcase.TestCase;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.ws.Binding;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test case of the configuration (folder "user", application VSDM) run over the REST API of the
 * started service: the insert-card step waits for the client system's GetCards call to the event
 * service (SOAP), the tester comments the second step, completes the run and downloads its report
 * (which embeds the run's logs, written by the shipped logging configuration), its logs, the summary
 * XLS and the summary ZIP. Without the call the next run fails; without the TEST_CASE
 * feature the licence refuses the start. A second case TC10 of the same name is never run.
 */
class TestCaseRestTest {

	/**
	 * Prefix of every per-case REST path; the log directories and summary file names below use the
	 * same user_VSDM form.
	 */
	private static final String SET = "/testcaseset/user_VSDM";

	/**
	 * Static, so JUnit creates one directory for the whole class and removes it after all tests.
	 */
	@TempDir
	static Path work;

	/**
	 * Created once in startService and shut down in stopService; shared by every test.
	 */
	private static PuppetryController controller;
	private static JettyServerRunner server;
	private static Endpoint eventService;
	private static Client client;
	private static SMCB smcb;

	@BeforeAll
	static void startService() throws Exception {
		// The shipped configuration is placed in the temporary directory first, because everything
		// below reads conf/ from there; file logging is needed for the run logs that are zipped
		// and embedded.
		ShippedConfiguration.use(work);
		ShippedConfiguration.logToFiles();
		// Must run before the controller is built, since the controller receives the licence
		// fetched when it is constructed.
		registerLicence(ProductInfo.Features.TEST_CASE.code());
		Path mainConfig = work.resolve("conf/mainConfig.xml");
		String xml = Files.readString(mainConfig);
		// Rewrites the first element of each listed name to a free port, e.g.
		// "<httpPort>8080</httpPort>" becomes "<httpPort>51234</httpPort>"; an element whose value
		// is not all digits is left as it is.
		for (String port : new String[] { "port", "httpPort", "smtpsPort", "pop3sPort", "ldapPort", "ldapsPort" }) {
			xml = xml.replaceFirst("<" + port + ">\\d+</" + port + ">", "<" + port + ">" + freePort() + "</" + port + ">");
		}
		Files.writeString(mainConfig, xml);

		// Loaded after the ports are rewritten, so the saved configuration keeps the new ports.
		PuppetryConfig config = ConfigurationManager.getInstance().loadPuppetryConfig();
		// The IDs of the client, terminal and card come from these factory calls; the test case
		// XML below refers to them through getId.
		client = Client.createPersistentClient(new Client());
		client.setLabel("Praxis");
		client.setPrincipalId("M1");
		client.setClientSystemId("Client-System");
		client.setWorkplaceId("AP1");
		Terminal terminal = Terminal.createPersistentTerminal(new Terminal());
		terminal.setCtId("CT1");
		terminal.setName("KT1");
		terminal.setLocal(true);
		client.addTerminal(terminal);
		config.addClient(client);
		smcb = SMCB.createPersistentSMCB();
		smcb.setLabel("SMC-B Praxis");
		config.addSmcb(smcb);
		// Saved before the controller starts, so the client, terminal and card exist when the test
		// case refers to them.
		ConfigurationManager.getInstance().save(config);

		Path testCases = work.resolve("conf/user/VSDM/testCases_vsdm.xml");
		Files.createDirectories(testCases.getParent());
		// In TC1 the insert-card step has two CallRecognizer validators: one expects GetCards
		// whose MandantId is M1, the client's principal id; the other accepts a request of any
		// method. The info step requires a comment. TC10 shares TC1's name, and its ID begins with
		// "TC1", which the reset and summary tests rely on.
		Files.writeString(testCases, "<testCases xmlns=\"http://testcase.defintion.ehex\" version=\"1\">"
				+ "<contentVersion>2.0</contentVersion><basedOnSpec>Spezifikation 1</basedOnSpec>"
				+ "<testCase id=\"TC1\"><name>SMC-B stecken</name><shortDescription>Das PS liest die Karten</shortDescription>"
				+ "<initialState><clientState clientId=\"" + client.getId() + "\"><terminalState terminalId=\"" + terminal.getId() + "\"/></clientState></initialState>"
				+ "<steps><insertCard client=\"" + client.getId() + "\" terminal=\"" + terminal.getId() + "\" slot=\"1\" card=\"" + smcb.getId() + "\">"
				+ "<shortDescription>SMC-B stecken</shortDescription><validation><validator className=\"" + CallRecognizer.class.getName() + "\">"
				+ "<parameter name=\"TYPE\">CALL_REQUEST</parameter><parameter name=\"METHOD\">GetCards</parameter><parameter name=\"TIMEOUT\">1500</parameter>"
				+ "<parameter name=\"VALIDATE_PARAM_PATH_1\">//*[local-name()='MandantId']</parameter><parameter name=\"VALIDATE_PARAM_VALUE_1\">M1</parameter>"
				+ "</validator><validator className=\"" + CallRecognizer.class.getName() + "\">"
				+ "<parameter name=\"TYPE\">CALL_REQUEST</parameter><parameter name=\"METHOD\">ANY</parameter><parameter name=\"TIMEOUT\">1500</parameter>"
				+ "</validator></validation></insertCard>"
				+ "<info><shortDescription>Karte im PS pruefen</shortDescription><validation commentRequired=\"true\"/></info></steps></testCase>"
				+ "<testCase id=\"TC10\"><name>SMC-B stecken</name><shortDescription>Das PS liest die Karten erneut</shortDescription>"
				+ "<steps><info><shortDescription>Karte im PS pruefen</shortDescription></info></steps></testCase></testCases>",
				StandardCharsets.UTF_8);

		// The licence is fetched after registerLicence, so the controller sees the TEST_CASE
		// feature.
		controller = new PuppetryController(new PuppetryInfo("2.1-test", LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT)), () -> { });
		int port = freePort();
		// Listens on a free loopback port; RestAssured's base path has to match the path the
		// server serves the API under.
		server = new JettyServerRunner(controller, () -> { }, new URL("http://127.0.0.1:" + port));
		server.start();
		RestAssured.baseURI = "http://127.0.0.1";
		RestAssured.port = port;
		RestAssured.basePath = "/KoPS2.1";

		// the event service as the connector server publishes it, its calls recorded by the call context handler
		eventService = Endpoint.create(new EventServiceEndpoint(controller));
		Binding binding = eventService.getBinding();
		@SuppressWarnings("rawtypes")
		List<Handler> chain = binding.getHandlerChain();
		// Inbound messages pass the handlers in list order, so a request is checked against the
		// event service schema before the call context handler sees it; schema errors use
		// E4000_SYNTAX.
		chain.add(new SchemaValidationHandler(TestCaseRestTest.class.getResource("/conn/EventService_SOAP.xsd"), ConError.E4000_SYNTAX));
		chain.add(new CallContextSoapHandler(controller));
		// getHandlerChain returns a copy, so the added handlers only take effect once the list is
		// set back on the binding.
		binding.setHandlerChain(chain);
		eventService.publish("http://127.0.0.1:" + freePort() + "/eventservice");

		// A profile must exist before reports are made; its PS name and version reappear in the
		// summary ZIP entry names.
		given().contentType(ContentType.JSON).body(Map.of("psName", "Praxis PS", "psVersion", "4.2", "testerName", "Tester"))
				.put("/profile/").then().statusCode(200);
	}

	@AfterAll
	static void stopService() throws Exception {
		// Stops the endpoint, server, mail and LDAP services, then clears the configuration,
		// RestAssured and file logging, which are global and would otherwise carry over to later
		// test classes.
		eventService.stop();
		server.stop();
		controller.shutdownMailServices();
		controller.getLdapController().stop();
		ShippedConfiguration.forget();
		RestAssured.reset();
		ShippedConfiguration.logToConsole();
	}

	/**
	 * Replaces the product's licence in LicenceManager's private map through reflection, keeping
	 * the existing licence's properties; passing null as features withdraws TEST_CASE. A licence
	 * for the product must already be registered, or getProperties is called on null.
	 */
	@SuppressWarnings("unchecked")
	private static void registerLicence(String features) throws Exception {
		Field field = LicenceManager.class.getDeclaredField("licences");
		field.setAccessible(true);
		Map<String, Licence> licences = (Map<String, Licence>) field.get(LicenceManager.getInstance());
		licences.put(ShippedConfiguration.PRODUCT, new Licence(ShippedConfiguration.PRODUCT, new Date(), null, features, null,
				licences.get(ShippedConfiguration.PRODUCT).getProperties()));
	}

	/**
	 * Binds port 0 on loopback to let the system choose a port and closes the socket on return, so
	 * another process can still take the port before it is used.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Waits until the test run's current step has started.
	 */
	private static void waitForTheStepToStart() throws InterruptedException {
		// Polls every 20 ms with no upper limit; if the step never starts, the calling thread
		// keeps waiting and the test hangs at join.
		for (;;) {
			TestCase run = controller.getTestCaseController().getActiveTestCase();
			if (run != null && run.getCurrentStep() != null && run.getCurrentStep().getStart() != null) {
				return;
			}
			Thread.sleep(20);
		}
	}

	/**
	 * The client system asks the event service for its cards, after the step has started.
	 */
	private static Thread clientCallsGetCards() {
		Thread call = new Thread(() -> {
			try {
				waitForTheStepToStart();
				GetCards request = new GetCards();
				// The context is built from the client's IDs, so the request's MandantId is M1, as
				// the first validator expects.
				request.setContext(new ContextType(client.getPrincipalId(), client.getClientSystemId(), client.getWorkplaceId(), null));
				request.setMandantWide(false);
				// The endpoint reference is XML; the regular expression keeps only the text of its
				// Address element as the URL. The connect and read timeouts are 5000 and 30000.
				PortFactory.eventServicePort(new URL(eventService.getEndpointReference().toString().replaceAll(".*<Address>(.*)</Address>.*", "$1")),
						Optional.empty(), Optional.empty(), Optional.empty(), 5000, 30000).getCards(request);
			} catch (Exception e) {
				// An exception only ends this thread; the test sees it as a missing call in the
				// validator results, not as a failure of its own.
				throw new IllegalStateException(e);
			}
		});
		call.start();
		return call;
	}

	/**
	 * Runs both steps and completes the run; the first step's result is returned.
	 */
	private static boolean runBothSteps() {
		given().post(SET + "/testcase/TC1/start").then().statusCode(200).body("name", equalTo("SMC-B stecken"));
		// Executing the first step runs both validators; the list holds their results in the order
		// they are declared.
		List<Map<String, Object>> results = given().post("/testcaseset/testrun/execute").then().statusCode(200)
				.extract().path("steps[0].validationResultList");
		// The cast assumes success is present; a missing value would throw here.
		boolean recognized = (Boolean) results.get(0).get("success");
		// METHOD=ANY waits for a call of any method
		assertEquals(recognized, results.get(1).get("success"), results.toString());
		given().post("/testcaseset/testrun/next").then().statusCode(200).body("currentStepIndex", equalTo(1));
		// The second step requires a comment, so it is executed and commented with success true
		// before the run moves on.
		given().post("/testcaseset/testrun/execute").then().statusCode(200);
		given().contentType(ContentType.JSON).body(Map.of("success", true, "comment", "Die Karte wird im PS angezeigt."))
				.post("/testcaseset/testrun/comment").then().statusCode(200);
		given().post("/testcaseset/testrun/next").then().statusCode(200);
		// Completing returns 204 with no body, and afterwards no run is active, which the next
		// request confirms with 204 as well.
		given().post("/testcaseset/testrun/complete").then().statusCode(204);
		given().get("/testcaseset/testrun/active").then().statusCode(204);
		return recognized;
	}

	private static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	/**
	 * Reads each entry fully as UTF-8 text; if a name appears twice, the later entry wins.
	 */
	private static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	void testCaseRunsOverRestAndIsReported() throws Exception {
		// Started before the run, so the thread waits until execute has begun the first step and
		// only then calls.
		Thread call = clientCallsGetCards();
		assertTrue(runBothSteps(), "the GetCards call is recognized, also as a call of any method");
		call.join();
		// After completion the card the run inserted is no longer found.
		assertTrue(controller.getConnector().findCardById(smcb.getId()).isEmpty(), "the card the run inserted is gone with it");

		given().get(SET + "/testcase/TC1").then().statusCode(200).body("lastResult", equalTo(true)).body("hasReport", equalTo(true));
		byte[] pdf = given().get(SET + "/testcase/TC1/report").then().statusCode(200).extract().asByteArray();
		String report = pdfText(pdf);
		assertTrue(report.contains("SMC-B stecken (Testfall)") && report.contains("erfolgreich ausgef\u00fchrt"), report);
		assertTrue(report.contains("Die Karte wird im PS angezeigt."), report);
		// the run's three logs, in its logs ZIP and embedded in its report
		Set<String> logs = Set.of("Base-TC1.log", "SOAP-TC1.log", "Interface-TC1.log");
		given().get(SET + "/testcase/TC1").then().body("hasLog", equalTo(true));
		// The entry names follow "<kind>-TC1.log" for the base, SOAP and interface logs.
		Map<String, String> zipped = unzip(given().get(SET + "/testcase/TC1-logs.zip").then().statusCode(200).extract().asByteArray());
		assertEquals(logs, zipped.keySet());
		assertTrue(zipped.get("Base-TC1.log").contains("Starting test case SMC-B stecken"), zipped.toString());
		assertTrue(zipped.get("SOAP-TC1.log").contains("SOAP-Request-Message [GetCards]"), zipped.toString());
		assertTrue(zipped.get("Interface-TC1.log").contains("Stored SOAP-Request"), zipped.toString());
		try (PDDocument document = PDDocument.load(pdf)) {
			// The same three logs are embedded as attachments in the report PDF.
			assertEquals(logs, document.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().keySet());
		}

		byte[] xls = given().get(SET + "/testcase/summary/xls").then().statusCode(200).extract().asByteArray();
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			// Reads the second row (index 1), seventh cell (index 6), of the "Testfälle" sheet.
			assertEquals("erfolgreich", workbook.getSheet("Testf\u00e4lle").getRow(1).getCell(6).getStringCellValue());
		}
		byte[] zip = given().get(SET + "/testcase/Testuebersicht_informell.zip").then().statusCode(200).extract().asByteArray();
		// The case report's name is built from the case name, PS name and PS version: "SMC-B
		// stecken", "Praxis PS" and "4.2" give "SMC-B_stecken_Praxis_PS_42.pdf" under TC1/.
		assertEquals(Set.of("Testuebersicht_user_VSDM.xls", "Testuebersicht_user_VSDM.pdf", "TC1/SMC-B_stecken_Praxis_PS_42.pdf"), unzip(zip).keySet());

		// the next run, in which the client system does not call, fails
		assertTrue(!runBothSteps(), "no call is recognized");
		// The failed run still writes a log, and the last result becomes false.
		given().get(SET + "/testcase/TC1").then().body("lastResult", equalTo(false)).body("hasLog", equalTo(true));
		assertTrue(pdfText(given().get(SET + "/testcase/TC1/report").then().extract().asByteArray()).contains("mit Fehlern ausgef\u00fchrt"));

		// Without features the start is refused with 400 and a body naming TEST_CASE; finally
		// restores the licence, because the other tests share it.
		registerLicence(null);
		try {
			given().post(SET + "/testcase/TC1/start").then().statusCode(400).body(containsString("TEST_CASE"));
		} finally {
			registerLicence(ProductInfo.Features.TEST_CASE.code());
		}
	}

	@Test
	void resettingACaseKeepsTheLogsOfTheCaseWhoseIdItPrefixes() throws Exception {
		// TC10's logs are created relative to the working directory, in the same layout the run
		// logs use.
		List<Path> logs = List.of(Path.of("logs/testcases/base/user_VSDM/TC10.log"), Path.of("logs/testcases/soap/user_VSDM/TC10.log"),
				Path.of("logs/testcases/interface/user_VSDM/TC10.log"));
		try {
			for (Path log : logs) {
				Files.createDirectories(log.getParent());
				Files.writeString(log, "Starting test case SMC-B stecken");
			}
			// Deleting TC1's report must leave TC10's logs, although "TC10" begins with "TC1".
			given().delete(SET + "/testcase/TC1/report").then().statusCode(200).body("hasReport", equalTo(false));
			for (Path log : logs) {
				assertTrue(Files.exists(log), log.toString());
			}
		} finally {
			// Removes the files even when an assertion failed, so later runs start without them.
			for (Path log : logs) {
				Files.deleteIfExists(log);
			}
		}
	}

	@Test
	void casesOfTheSameNameGetSheetsOfTheirOwnInTheSummaryXls() throws Exception {
		// Both cases are named "SMC-B stecken"; the second sheet gets the suffix "_01", and row 2,
		// cell 2 of each holds its case's short description.
		byte[] xls = given().get(SET + "/testcase/summary/xls").then().statusCode(200).extract().asByteArray();
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			assertEquals("Das PS liest die Karten", workbook.getSheet("SMC-B stecken").getRow(2).getCell(2).getStringCellValue());
			assertEquals("Das PS liest die Karten erneut", workbook.getSheet("SMC-B stecken_01").getRow(2).getCell(2).getStringCellValue());
		}
	}

	@Test
	void testerNameWithATabIsSignedInTheTestReport() throws Exception {
		// The tester name contains a tab and is long; the report must still show it next to the
		// signature line.
		String tester = "Dr.\tErika Mustermann, Pr\u00fcferin der Abteilung Qualit\u00e4tssicherung und Zulassung von Prim\u00e4rsystemen";
		given().contentType(ContentType.JSON).body(Map.of("psName", "Praxis PS", "psVersion", "4.2", "testerName", tester))
				.put("/profile/").then().statusCode(200);
		try {
			for (String id : new String[] { "TC1", "TC10" }) {
				// Both cases are marked unsupported before the set's report PDF is requested;
				// finally deletes both reports and restores the profile, because the other tests
				// use the same set and tester name.
				given().put(SET + "/testcase/" + id + "/unsupported/true").then().statusCode(204);
			}
			String report = pdfText(given().get(SET + "/testcase/report/pdf").then().statusCode(200).extract().asByteArray());
			assertTrue(report.contains("Ort, Datum, Unterschrift") && report.contains("Zulassung von Prim\u00e4rsystemen"), report);
		} finally {
			for (String id : new String[] { "TC1", "TC10" }) {
				given().delete(SET + "/testcase/" + id + "/report").then().statusCode(200);
			}
			given().contentType(ContentType.JSON).body(Map.of("psName", "Praxis PS", "psVersion", "4.2", "testerName", "Tester"))
					.put("/profile/").then().statusCode(200);
		}
	}
}
