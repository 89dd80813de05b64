package de.prinotor.puppetry.controller.testcase.pdf;

import de.prinotor.puppetry.domain.config.UserProfile;
import de.prinotor.puppetry.domain.config.testcase.MetaData;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.helper.test.TestCasesSummary;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the summary of a test case set as PDF: the tested primary system, the simulator and test
 * case versions, the counts of the results and one row per test case with its last result. The
 * formal test report ("Testbericht") also carries the tester's reference numbers and a place to
 * sign; the informal one is the overview ("Test\u00fcbersicht").
 */
public class SummaryReportGenerator extends PdfReportBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(SummaryReportGenerator.class);

	private final TestCasesSummary summary;
	private final boolean formal;

	public SummaryReportGenerator(TestCasesSummary summary, UserProfile userProfile, boolean formal) {
		super(summary, userProfile);
		this.summary = summary;
		this.formal = formal;
	}

	public void generate(File out) throws IOException, ConfigurationException {
		LOGGER.debug("generate() - Generating summary report '{}'...", out);
		String title = formal ? "Testbericht" : "Test\u00fcbersicht";
		try (PDDocument document = new PDDocument()) {
			PdfReportWriter writer = new PdfReportWriter(document);
			writer.setHeader((doc, page, stream) -> drawHeader(doc, writer, title, formal));
			writer.newPage();
			try {
				writeSystem(writer);
				writeCounts(writer);
				writeTestCases(writer);
				if (formal) {
					writeSignature(writer);
				}
			} finally {
				writer.closeStream();
			}
			writer.addFooters(out.getName());
			out.getParentFile().mkdirs();
			document.save(out);
		}
		LOGGER.debug("generate() - Generating summary report '{}'... DONE", out);
	}

	private void writeSystem(PdfReportWriter writer) throws IOException {
		String setId = summary.getTestCaseSet() != null ? summary.getTestCaseSet().getId() : "";
		writer.addSubheading("Testf\u00e4lle " + text(setId));
		writer.skipLine();
		writer.addKeyValue("Prim\u00e4rsystem", text(userProfile != null ? userProfile.getPsName() : null));
		writer.addKeyValue("Version", text(userProfile != null ? userProfile.getPsVersion() : null));
		writer.addKeyValue("Pr\u00fcfer", text(userProfile != null ? userProfile.getTesterName() : null));
		if (formal) {
			writer.addKeyValue("Hersteller", text(summary.getSystemInfo().getPsManufacturer()));
			writer.addKeyValue("Referenznummer LEO", text(userProfile != null ? userProfile.getReferenceNumberLEO() : null));
			writer.addKeyValue("Referenznummer ZLS", text(userProfile != null ? userProfile.getReferenceNumberZLS() : null));
		}
		writer.addKeyValue("KoPS Version", text(summary.getSystemInfo().getProductVersion()));
		writer.addKeyValue("Konfiguration", text(summary.getSystemInfo().getConfigurationVersion()));
		writer.addKeyValue("Testfallversion", text(summary.getRedliningLabel()));
		writer.addKeyValue("Spezifikation", text(summary.getBasedOnSpec()));
		writer.addKeyValue("Erstellt am", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
		writer.skipLine();
	}

	private void writeCounts(PdfReportWriter writer) throws IOException {
		writer.addKeyValue("Testf\u00e4lle insgesamt", Integer.toString(summary.getTestCases().size()));
		writer.addKeyValue("erfolgreich", Integer.toString(summary.getSuccessful()));
		writer.addKeyValue("mit Fehler", Integer.toString(summary.getError()));
		writer.addKeyValue("ungetestet", Integer.toString(summary.getUntested()));
		writer.addKeyValue("nicht unterst\u00fctzt", Integer.toString(summary.getUnsupported()));
		writer.skipLine();
	}

	private void writeTestCases(PdfReportWriter writer) throws IOException {
		TableLayout table = writer.addTable(
				new TableColumn(30, "Nr.", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(262, "Testfall", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(50, "Optional", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(90, "Ausgef\u00fchrt", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(70, "Ergebnis", Alignment.LEFT, Alignment.LEFT));
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		int number = 1;
		for (Map.Entry<TestCaseDefinition, MetaData> entry : summary.getTestCases().entrySet()) {
			TestCaseDefinition definition = entry.getKey();
			MetaData metaData = entry.getValue();
			String result;
			Color background = null;
			if (metaData.isUnsupportedFlag()) {
				result = "nicht unterst\u00fctzt";
			} else if (metaData.getExecutionTime() == null) {
				result = "ungetestet";
			} else if (metaData.isResult()) {
				result = "erfolgreich";
				background = PdfReportWriter.BACKGROUND_GREY;
			} else {
				result = "fehlerhaft";
				background = PdfReportWriter.ERROR_RED;
			}
			writer.drawTableRows(table, Color.white, Color.black, 1.0f, false, true, background, null,
					Integer.toString(number++),
					text(definition.getName()),
					definition.isOptional() ? "ja" : "nein",
					metaData.getExecutionTime() != null ? dateFormat.format(metaData.getExecutionTime()) : "",
					result);
		}
		writer.skipLine();
	}

	private void writeSignature(PdfReportWriter writer) throws IOException {
		writer.ensureSpaceFor(4 * PdfReportWriter.LINE_HEIGHT);
		writer.skipLine();
		writer.skipLine();
		writer.drawSeparator();
		writer.skipHalfLine();
		writer.addText("Ort, Datum, Unterschrift " + text(userProfile != null ? userProfile.getTesterName() : null));
	}
}
