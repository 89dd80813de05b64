/*
 * Builds a PDF summary of a test case set through PdfReportWriter. generate opens a PDFBox
 * document and registers a header callback. It then writes the sections in a fixed order: system
 * data, result counts, the per-test-case table and, in the formal report only, a signature line.
 * All of these write to the writer's current page stream. That stream is closed before footers are
 * added and the document is saved. The formal flag is fixed at construction and switches the
 * title, the extra system rows and the signature block.
 */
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
	/**
	 * Read by generate, writeSystem and writeSignature, so one instance always produces one kind
	 * of report.
	 */
	private final boolean formal;

	public SummaryReportGenerator(TestCasesSummary summary, UserProfile userProfile, boolean formal) {
		// userProfile, read by the write methods, is kept by PdfReportBase. Every method here
		// treats it as possibly null and passes null values on when there is no profile.
		super(summary, userProfile);
		this.summary = summary;
		this.formal = formal;
	}

	public void generate(File out) throws IOException, ConfigurationException {
		LOGGER.debug("generate() - Generating summary report '{}'...", out);
		// Captured by the header lambda, so every page that draws a header shows the same title.
		String title = formal ? "Testbericht" : "Test\u00fcbersicht";
		try (PDDocument document = new PDDocument()) {
			PdfReportWriter writer = new PdfReportWriter(document);
			// Registered before the first newPage call. The lambda ignores the document, page and
			// stream it receives and draws through the writer instead.
			writer.setHeader((doc, page, stream) -> drawHeader(doc, writer, title, formal));
			writer.newPage();
			// closeStream sits in finally, so a section that throws still leaves the stream closed
			// before try-with-resources closes the PDDocument.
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
			// Footers are added only after the last section, once every page of the report exists.
			writer.addFooters(out.getName());
			// Creates any missing parent folders of the target before saving.
			out.getParentFile().mkdirs();
			document.save(out);
		}
		LOGGER.debug("generate() - Generating summary report '{}'... DONE", out);
	}

	private void writeSystem(PdfReportWriter writer) throws IOException {
		// Without a test case set the heading ends in text() of an empty string.
		String setId = summary.getTestCaseSet() != null ? summary.getTestCaseSet().getId() : "";
		writer.addSubheading("Testf\u00e4lle " + text(setId));
		writer.skipLine();
		// The two columns, 150 and 352 wide, sum to 502, the same total width as the counts and
		// test case tables.
		TableLayout table = writer.addTable(new TableColumn(150, "Angabe", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(352, "Wert", Alignment.LEFT, Alignment.LEFT));
		writeRow(writer, table, "Prim\u00e4rsystem", userProfile != null ? userProfile.getPsName() : null);
		writeRow(writer, table, "Version", userProfile != null ? userProfile.getPsVersion() : null);
		writeRow(writer, table, "Pr\u00fcfer", userProfile != null ? userProfile.getTesterName() : null);
		// The formal report inserts the manufacturer and the two reference numbers between the
		// tester and version rows.
		if (formal) {
			writeRow(writer, table, "Hersteller", summary.getSystemInfo().getPsManufacturer());
			writeRow(writer, table, "Referenznummer LEO", userProfile != null ? userProfile.getReferenceNumberLEO() : null);
			writeRow(writer, table, "Referenznummer ZLS", userProfile != null ? userProfile.getReferenceNumberZLS() : null);
		}
		writeRow(writer, table, "KoPS Version", summary.getSystemInfo().getProductVersion());
		writeRow(writer, table, "Konfiguration", summary.getSystemInfo().getConfigurationVersion());
		writeRow(writer, table, "Testfallversion", summary.getRedliningLabel());
		writeRow(writer, table, "Spezifikation", summary.getBasedOnSpec());
		// The time of generation, not of any test run.
		writeRow(writer, table, "Erstellt am", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
		writer.skipLine();
	}

	private void writeCounts(PdfReportWriter writer) throws IOException {
		TableLayout table = writer.addTable(new TableColumn(150, "Testf\u00e4lle", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(352, "Anzahl", Alignment.LEFT, Alignment.LEFT));
		// The total is the size of the test case map; the four counts below come from the
		// summary's own getters and are not recomputed from that map here.
		writeRow(writer, table, "Testf\u00e4lle insgesamt", Integer.toString(summary.getTestCases().size()));
		writeRow(writer, table, "erfolgreich", Integer.toString(summary.getSuccessful()));
		writeRow(writer, table, "mit Fehler", Integer.toString(summary.getError()));
		writeRow(writer, table, "ungetestet", Integer.toString(summary.getUntested()));
		writeRow(writer, table, "nicht unterst\u00fctzt", Integer.toString(summary.getUnsupported()));
		writer.skipLine();
	}

	/**
	 * Draws one label/value row with no background colour. The label is written as given, and the
	 * value always goes through text(), including null.
	 */
	private void writeRow(PdfReportWriter writer, TableLayout table, String label, String value) throws IOException {
		writer.drawTableRows(table, Color.white, Color.black, 1.0f, false, true, null, null, label, text(value));
	}

	private void writeTestCases(PdfReportWriter writer) throws IOException {
		// Column widths 30 + 262 + 50 + 90 + 70 = 502, matching the tables above.
		TableLayout table = writer.addTable(
				new TableColumn(30, "Nr.", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(262, "Testfall", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(50, "Optional", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(90, "Ausgef\u00fchrt", Alignment.LEFT, Alignment.LEFT),
				new TableColumn(70, "Ergebnis", Alignment.LEFT, Alignment.LEFT));
		// One formatter per call, shared by all rows of this table.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// Rows are numbered from 1 in the map's iteration order.
		int number = 1;
		for (Map.Entry<TestCaseDefinition, MetaData> entry : summary.getTestCases().entrySet()) {
			TestCaseDefinition definition = entry.getKey();
			MetaData metaData = entry.getValue();
			String result;
			Color background = null;
			// Precedence decides the result. The unsupported flag wins even when an execution time
			// exists. No execution time means untested whatever the result flag says. Otherwise
			// the result flag picks success (grey) or error (red). Example: a case that is
			// unsupported but has a time shows "nicht unterstützt" while the Ausgeführt column
			// still shows that time.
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
			// number++ hands the current number to this row and increments afterwards, so the
			// first row shows "1".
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
		// Reserves four line heights for the block below: two blank lines, the separator, a half
		// line and the signature text.
		writer.ensureSpaceFor(4 * PdfReportWriter.LINE_HEIGHT);
		writer.skipLine();
		writer.skipLine();
		writer.drawSeparator();
		writer.skipHalfLine();
		// The tester's name follows the label; without a profile, text() of null is appended
		// instead.
		writer.addText("Ort, Datum, Unterschrift " + text(userProfile != null ? userProfile.getTesterName() : null));
	}
}
