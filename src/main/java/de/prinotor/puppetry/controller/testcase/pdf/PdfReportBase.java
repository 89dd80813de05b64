/*
 * Base for report classes that draw through a PdfReportWriter with PDFBox. drawHeader paints the
 * logo, title, optional details and a rule on the current page and returns the space used, so
 * subclasses place their content below it. embedFile turns files into file specifications
 * collected in a map. writeLogFileList lists a step's other uploads in a table and passes the
 * images among them to the writer. Subclasses share the report summary, the user profile and the
 * embeddedFiles map.
 */
package de.prinotor.puppetry.controller.testcase.pdf;

import de.prinotor.puppetry.domain.config.UserProfile;
import de.prinotor.puppetry.domain.helper.test.ReportSummary;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common parts of the test reports: the page header with the logo, the title and who tested which
 * primary system, the files embedded into the report, and the list of a step's uploaded files.
 */
public abstract class PdfReportBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(PdfReportBase.class);

	private static final float LOGO_WIDTH = 120;
	private static final float LOGO_HEIGHT = 30;
	private static final float TITLE_FONT_SIZE = 16;

	/**
	 * reportSummary must not be null when details are drawn, since drawHeader reads its system
	 * info; userProfile may be null.
	 */
	protected final ReportSummary reportSummary;
	protected final UserProfile userProfile;

	/**
	 * The files embedded into the report by their names; the report adds them to its name tree
	 * when it is complete.
	 */
	protected final Map<String, PDComplexFileSpecification> embeddedFiles = new LinkedHashMap<>();

	protected PdfReportBase(ReportSummary reportSummary, UserProfile userProfile) {
		this.reportSummary = reportSummary;
		this.userProfile = userProfile;
	}

	/**
	 * Draws the header at the top of the writer's current page: the logo on the right, the title on
	 * the left and, with details, the tested primary system, the tester and the simulator's version
	 * below it, closed by a line.
	 *
	 * @return the area of the header; the content continues below it
	 */
	protected PDRectangle drawHeader(PDDocument document, PdfReportWriter writer, String title, boolean details) throws IOException {
		PDRectangle area = PdfReportWriter.CONTENT_AREA;
		PDPageContentStream stream = writer.getContentStream();
		// Positions are measured down from the top of the content area in PDF units, where y grows
		// upwards.
		float top = area.getUpperRightY();

		PdfLayout.drawImageResource(document, writer.getPage(), stream, PdfReportWriter.LOGO_PATH, area.getUpperRightX() - LOGO_WIDTH, top,
				LOGO_WIDTH, LOGO_HEIGHT);
		PdfLayout.drawLabel(stream, area.getLowerLeftX(), top - TITLE_FONT_SIZE, PdfReportWriter.TEXT_COLOR, PdfReportWriter.BOLD_FONT,
				TITLE_FONT_SIZE, title);
		// The next line starts below the logo's height plus a paragraph gap; the title, drawn at
		// top minus its font size, sits within that band.
		float bottom = top - LOGO_HEIGHT - PdfReportWriter.PARAGRAPH_GAP;

		if (details) {
			// Missing profile values become empty text, so a null profile still yields the line
			// with blank fields.
			String system = "Prim\u00e4rsystem: " + text(userProfile != null ? userProfile.getPsName() : null) + " "
					+ text(userProfile != null ? userProfile.getPsVersion() : null)
					+ "   Pr\u00fcfer: " + text(userProfile != null ? userProfile.getTesterName() : null)
					+ "   KoPS " + text(reportSummary.getSystemInfo().getProductVersion());
			PdfLayout.drawLabel(stream, area.getLowerLeftX(), bottom, PdfReportWriter.TEXT_COLOR, PdfReportWriter.REGULAR_FONT,
					PdfReportWriter.CAPTION_FONT_SIZE, system);
			bottom -= PdfReportWriter.PARAGRAPH_GAP;
		}

		stream.setStrokingColor(Color.black);
		stream.setLineWidth(0.5f);
		stream.moveTo(area.getLowerLeftX(), bottom);
		stream.lineTo(area.getUpperRightX(), bottom);
		stream.stroke();

		// The box spans the full width from the top down to two line heights below the rule, which
		// leaves that gap before the content.
		return new PDRectangle(new BoundingBox(area.getLowerLeftX(), bottom - 2 * PdfReportWriter.LINE_HEIGHT, area.getUpperRightX(), top));
	}

	/**
	 * Embeds the file into the document under the label: a file whose name does not start with the
	 * label is named "label-name".
	 *
	 * @return the name of the attachment with a line break, or null if the file is missing or
	 *         cannot be read
	 */
	protected String embedFile(PDDocument document, File file, String label, Map<String, PDComplexFileSpecification> files) {
		// A null file or anything that is not a regular file, such as a folder, is skipped without
		// logging.
		if (file == null || !file.isFile()) {
			return null;
		}
		// With label step3, step3-app.txt keeps its name, but app.txt becomes step3-app.txt.
		String name = file.getName().startsWith(label) ? file.getName() : label + "-" + file.getName();
		try (InputStream input = new FileInputStream(file)) {
			PDEmbeddedFile embeddedFile = new PDEmbeddedFile(document, input);
			// Every file is declared as text/plain, whatever its content.
			embeddedFile.setSubtype("text/plain");
			embeddedFile.setSize((int) file.length());
			GregorianCalendar modified = new GregorianCalendar();
			modified.setTimeInMillis(file.lastModified());
			embeddedFile.setModDate(modified);

			PDComplexFileSpecification specification = new PDComplexFileSpecification();
			specification.setFile(name);
			specification.setFileUnicode(name);
			specification.setEmbeddedFile(embeddedFile);
			specification.setEmbeddedFileUnicode(embeddedFile);
			// An entry with the same name replaces the earlier one in the map.
			files.put(name, specification);
			// The trailing line break lets callers join the returned names into a list.
			return name + "\n";
		} catch (IOException e) {
			// Read failures are logged and return null, so one unreadable file does not stop the
			// report.
			LOGGER.error("Unable to embed file " + file.getAbsolutePath() + " into report. Reason: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Lists the step's uploaded files in the folder (those starting with the prefix) that are not
	 * embedded as logs, and draws the uploaded screenshots among them.
	 */
	protected void writeLogFileList(File folder, String prefix, PdfReportWriter writer) throws IOException {
		// The .log and .txt endings are matched in any letter case.
		File[] files = folder.listFiles(file -> file.isFile() && file.getName().startsWith(prefix)
				&& !file.getName().toLowerCase().endsWith(".log") && !file.getName().toLowerCase().endsWith(".txt"));
		// listFiles returns null when the folder is not a directory or cannot be read; that case
		// and an empty match both draw nothing.
		if (files == null || files.length == 0) {
			return;
		}

		List<File> screenshots = new ArrayList<>();
		StringBuilder content = new StringBuilder("Hochgeladene Dateien: \n");
		for (File file : files) {
			// Names are listed without the prefix, so prefix step3- and file step3-screen.png list
			// as screen.png; listFiles gives no guaranteed order.
			content.append("- ").append(file.getName().substring(prefix.length())).append("\n");
			String name = file.getName().toLowerCase();
			// Screenshots are chosen by extension alone, checked on the lower-cased name.
			if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif")) {
				screenshots.add(file);
			}
		}

		TableLayout table = new TableLayout(PdfReportWriter.CONTENT_AREA.getLowerLeftX(), PdfReportWriter.CONTENT_AREA.getUpperRightX(),
				Color.black, PdfReportWriter.REGULAR_FONT, 8, Color.black, PdfReportWriter.REGULAR_FONT, 8, 14, Color.white, 1, Color.white, 1, 5);
		table.addColumn(new TableColumn(10));
		table.addColumn(new TableColumn(492, "Text", Alignment.LEFT, Alignment.LEFT));
		writer.drawTableRows(table, Color.white, Color.black, 1.0f, false, true, PdfReportWriter.BACKGROUND_GREY, null, "", content.toString());
		writer.skipHalfLine();

		// Images are drawn only after the list and its half-line gap.
		if (!screenshots.isEmpty()) {
			writer.addScreenshots(screenshots.toArray(new File[0]));
		}
	}

	/**
	 * @return the text, or an empty one for null
	 */
	protected static String text(String value) {
		return value != null ? value : "";
	}
}
