package de.prinotor.puppetry.controller.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.TestCaseController;
import de.prinotor.puppetry.controller.testcase.validation.CallRecognizer;
import de.prinotor.puppetry.domain.ProductInfo;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.UserProfile;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.config.testcase.MetaData;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;
import de.prinotor.puppetry.domain.runtime.testcase.TestCase;
import de.prinotor.puppetry.rest.TestCaseEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a test case of the configuration (folder "user", application VSDM) through
 * TestCaseController: a card is inserted while the client system calls GetCards, the tester
 * comments the second step, and the run is completed into its report, the summary PDF and XLS.
 */
class TestCaseRunTest {

	private static final String SET = "user_VSDM";
	private static final String CALL_RECOGNIZER = CallRecognizer.class.getName();

	@TempDir
	Path work;

	private PuppetryController controller;
	private TestCaseController testCases;
	private Client client;
	private Terminal terminal;
	private SMCB smcb;

	@BeforeEach
	void configurationWithOneTestCase() throws Exception {
		ShippedConfiguration.use(work);
		Licence licence = registerLicence(ProductInfo.Features.TEST_CASE.code());

		PuppetryConfig config = ConfigurationManager.getInstance().loadPuppetryConfig();
		client = Client.createPersistentClient(new Client());
		client.setLabel("Praxis");
		client.setPrincipalId("M1");
		client.setClientSystemId("CS1");
		client.setWorkplaceId("AP1");
		terminal = Terminal.createPersistentTerminal(new Terminal());
		terminal.setCtId("CT1");
		terminal.setName("KT1");
		client.addTerminal(terminal);
		config.addClient(client);
		smcb = SMCB.createPersistentSMCB();
		smcb.setLabel("SMC-B Praxis");
		config.addSmcb(smcb);
		// offline, the simulator starts no mail and directory servers on their fixed ports
		config.getConnectorConfig().setOnline(false);
		ConfigurationManager.getInstance().save(config);

		Path testCasesFile = work.resolve("conf/user/VSDM/testCases_vsdm.xml");
		Files.createDirectories(testCasesFile.getParent());
		Files.writeString(testCasesFile, "<testCases xmlns=\"http://testcase.defintion.ehex\" version=\"1\">"
				+ "<contentVersion>2.0</contentVersion><basedOnSpec>Spezifikation 1</basedOnSpec>"
				+ "<testCase id=\"TC1\"><name>SMC-B stecken</name><shortDescription>Das PS liest die Karten</shortDescription>"
				+ "<initialState><online>false</online><clientState clientId=\"" + client.getId() + "\"><terminalState terminalId=\"" + terminal.getId() + "\"/></clientState></initialState>"
				+ "<steps><insertCard client=\"" + client.getId() + "\" terminal=\"" + terminal.getId() + "\" slot=\"1\" card=\"" + smcb.getId() + "\">"
				+ "<shortDescription>SMC-B stecken</shortDescription><validation><validator className=\"" + CALL_RECOGNIZER + "\">"
				+ "<parameter name=\"TYPE\">CALL_REQUEST</parameter><parameter name=\"METHOD\">GetCards</parameter><parameter name=\"TIMEOUT\">1500</parameter>"
				+ "<parameter name=\"VALIDATE_PARAM_PATH_1\">//*[local-name()='CtId']</parameter><parameter name=\"VALIDATE_PARAM_VALUE_1\">CT1</parameter>"
				+ "</validator></validation></insertCard>"
				+ "<info><shortDescription>Karte im PS pruefen</shortDescription><validation commentRequired=\"true\"/></info></steps></testCase></testCases>",
				StandardCharsets.UTF_8);

		controller = new PuppetryController(new PuppetryInfo("2.1-test", licence), null);
		testCases = controller.getSessionService();
	}

	@AfterEach
	void removeLicenceAndReports() throws Exception {
		ShippedConfiguration.forget();
		File logs = new File("logs/testcases");
		FileUtils.deleteDirectory(new File(logs, SET));
		for (String folder : new String[] { "base", "soap", "interface" }) {
			FileUtils.deleteDirectory(new File(logs, folder));
		}
		logs.delete();
		new File("logs").delete();
	}

	/**
	 * The licence ShippedConfiguration registers, with the given features.
	 */
	@SuppressWarnings("unchecked")
	private static Licence registerLicence(String features) throws Exception {
		Field field = LicenceManager.class.getDeclaredField("licences");
		field.setAccessible(true);
		Map<String, Licence> licences = (Map<String, Licence>) field.get(LicenceManager.getInstance());
		Licence licence = new Licence(ShippedConfiguration.PRODUCT, new Date(), null, features, null,
				licences.get(ShippedConfiguration.PRODUCT).getProperties());
		licences.put(ShippedConfiguration.PRODUCT, licence);
		return licence;
	}

	private static UserProfile profile() {
		UserProfile profile = new UserProfile();
		profile.setPsName("Praxis PS");
		profile.setPsVersion("4.2");
		profile.setTesterName("Tester");
		return profile;
	}

	/**
	 * The client system calls GetCards for the terminal, after the step has started, as the SOAP
	 * handler records it.
	 */
	private Thread clientCallsGetCards() {
		Thread client = new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
			CallContext call = new CallContext(ConMethod.GET_CARDS, null, "CT1");
			call.setRequest("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<GetCards xmlns=\"http://ws.dranovia.de/conn/EventService/v7.2\"><CtId>CT1</CtId></GetCards></s:Body></s:Envelope>");
			controller.getRuntimeService().register(call);
		});
		client.start();
		return client;
	}

	private TestCase runBothSteps() throws Exception {
		TestCase run = testCases.startTestCase(SET, "TC1");
		assertEquals(SET, testCases.getActiveTestCaseId());
		testCases.executeCurrentStep();
		assertEquals(1, controller.getConnector().findCardById(smcb.getId()).size(), "the step plugged the card");
		testCases.advanceStep();
		testCases.executeCurrentStep();
		ValidationResult comment = new ValidationResult(true, null);
		assertThrows(IllegalStateException.class, () -> testCases.addComment(comment), "the step wants a comment");
		comment.setComment("Die Karte wird im PS angezeigt.");
		testCases.addComment(comment);
		testCases.advanceStep();
		assertNull(run.getCurrentStep());
		testCases.completeTestCase(profile());
		assertNull(testCases.getActiveTestCase());
		return run;
	}

	private static String pdfText(File pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	@Test
	void expectedCallPassesAndIsReported() throws Exception {
		Thread client = clientCallsGetCards();
		TestCase run = runBothSteps();
		client.join();

		ValidationResult recognized = run.getSteps().get(0).getValidationResultList().get(0);
		assertTrue(recognized.isSuccess(), recognized.getMessage());
		assertTrue(controller.getConnector().findCardById(smcb.getId()).isEmpty(), "the state before the run is restored");

		TestCaseDefinition definition = testCases.findTestCaseDefinition(SET, "TC1");
		MetaData metaData = testCases.readMetaData(SET, definition);
		assertTrue(metaData.isResult());
		File report = testCases.getReportFile(metaData, definition);
		String text = pdfText(report);
		assertTrue(text.contains("SMC-B stecken (Testfall)"), text);
		assertTrue(text.contains("erfolgreich ausgef\u00fchrt"), text);
		assertTrue(text.contains("Die Karte wird im PS angezeigt."), text);

		assertTrue(pdfText(testCases.generatePdfReport(SET, profile())).contains("erfolgreich"));
		try (HSSFWorkbook workbook = new HSSFWorkbook(Files.newInputStream(testCases.generateXlsReport(SET).toPath()))) {
			assertEquals("erfolgreich", workbook.getSheet("Testf\u00e4lle").getRow(1).getCell(6).getStringCellValue());
			assertNotNull(workbook.getSheet("SMC-B stecken"));
		}

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		new TestCaseEndpoint(controller).getZIPSummary(SET).write(zip);
		Set<String> entries = new HashSet<>();
		try (ZipInputStream entriesIn = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			for (ZipEntry entry = entriesIn.getNextEntry(); entry != null; entry = entriesIn.getNextEntry()) {
				entries.add(entry.getName());
			}
		}
		assertEquals(Set.of("Testuebersicht_user_VSDM.xls", "Testuebersicht_user_VSDM.pdf", "TC1/" + report.getName()), entries);
	}

	@Test
	void missingCallFailsTheRun() throws Exception {
		TestCase run = runBothSteps();

		ValidationResult missing = run.getSteps().get(0).getValidationResultList().get(0);
		assertFalse(missing.isSuccess());
		assertTrue(missing.getMessage().contains("keinmal aufgerufen"), missing.getMessage());
		TestCaseDefinition definition = testCases.findTestCaseDefinition(SET, "TC1");
		MetaData metaData = testCases.readMetaData(SET, definition);
		assertFalse(metaData.isResult());
		assertTrue(pdfText(testCases.getReportFile(metaData, definition)).contains("mit Fehlern ausgef\u00fchrt"));
		assertEquals(1, testCases.createSummary(SET).getError());
	}

	@Test
	void licenceWithoutTestCasesIsRefused() throws Exception {
		registerLicence(null);
		WebApplicationException refused = assertThrows(WebApplicationException.class,
				() -> new TestCaseEndpoint(controller).startTestCase(SET, "TC1"));
		assertEquals(400, refused.getResponse().getStatus());
		assertNull(testCases.getActiveTestCase());
	}
}
