/*
 * Writes a test case summary to an XLS file with Apache POI. export builds one workbook and then
 * writes it to the output file. The workbook holds a summary sheet with system info and result
 * counts, a sheet listing every test case, and one detail sheet per test case with its
 * preconditions and numbered steps. Formatting comes from the CellStyleType constants and
 * per-column content from TestCaseColumn and StepSheetWriter. The controller turns client,
 * terminal and card ids from the initial state into labels.
 */
package de.prinotor.puppetry.controller.testcase.excel;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.testcase.ClientState;
import de.prinotor.puppetry.domain.config.testcase.MetaData;
import de.prinotor.puppetry.domain.config.testcase.TerminalState;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCaseState;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.helper.test.TestCasesSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCaseSummaryExporter
{
	/** Slf4j logger */
	private final static Logger log = LoggerFactory.getLogger(TestCaseSummaryExporter.class);


	/** Output file */
	private final File outputFile;

	/** test case summery */
	private final TestCasesSummary summary;

	/**
	 * Resolves client, terminal and card ids from a test case's initial state into readable
	 * labels.
	 */
	private final PuppetryController configLookup;
	
	
	/**
	 * Testcase Export
	 * 
	 * @param outputFile Output file
	 * @param summary Test Case summery
	 * @param configLookup Controller used to look up clients, terminals and cards
	 */
	public TestCaseSummaryExporter(final File outputFile, final TestCasesSummary summary, final PuppetryController configLookup)
	{
		this.outputFile = outputFile;
		this.summary   = summary;
		this.configLookup = configLookup;
	}


	/**
	 * Export the test case summary as XLS workbook
	 * 
	 * @return Output file if export was successful, otherwise null
	 */
	public File export()
	{
		log.debug("Start to generate XLS testcase summery");

		final HSSFWorkbook workbook = new HSSFWorkbook();

		// Sheets appear as tabs in creation order: the summary first, the test case list second,
		// then one sheet per test case.
		this.createSummarySheet(workbook);
		this.createTestCasesSheet(workbook);
		this.createTestCaseSheets(workbook);

		// A failed write yields null rather than an exception, so the caller must check the
		// result.
		return this.saveWorkbook(workbook) ? this.outputFile : null;
	}


	private void createSummarySheet(final HSSFWorkbook workbook)
	{
		final HSSFSheet sheet = workbook.createSheet("Zusammenfassung");
		// Widths are in 1/256 of a character, so 30 * 256 makes each column about 30 characters
		// wide.
		sheet.setColumnWidth(0, 30 * 256);
		sheet.setColumnWidth(1, 30 * 256);
		final HSSFRow headerRow = sheet.createRow(0);
		headerRow.createCell(0).setCellValue(new HSSFRichTextString("Konnektorsimulator Testfallzusammenfassung"));
		headerRow.getCell(0).setCellStyle(CellStyleType.CELL_HEADER.getCellStyle(workbook));
		// The second cell is created only to carry the header style, so the merged title row is
		// filled and bordered across both columns.
		headerRow.createCell(1).setCellStyle(CellStyleType.CELL_HEADER.getCellStyle(workbook));
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));

		final HSSFRow psHeadRow = sheet.createRow(1);
		final String psManufacurerLine = "f\u00fcr den Hersteller des Prim\u00e4rsystem \"" + this.summary.getSystemInfo().getPsManufacturer() + "\" (" + this.summary.getSystemInfo().getPsReferencenumber() + ")";
		psHeadRow.createCell(0).setCellValue(psManufacurerLine);
		psHeadRow.getCell(0).setCellStyle(CellStyleType.CELL_HEADER.getCellStyle(workbook));
		psHeadRow.createCell(1).setCellStyle(CellStyleType.CELL_HEADER.getCellStyle(workbook));
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 1));
		
		// Rows 2, 5, 7, 11 and 13 are never created and serve as blank spacers between the groups.
		addTextRow(workbook, sheet, 3, "KoPS 2.1 Version", this.summary.getSystemInfo().getProductVersion());
		addTextRow(workbook, sheet, 4, "Konfigurations-Version", this.summary.getSystemInfo().getConfigurationVersion());
		
		addCountRow(workbook, sheet, 6, "Testfälle insgesamt", this.summary.getTestCases().size());
		// Counts both outcomes as tested; for example, 7 successful and 2 failed give 9.
		addCountRow(workbook, sheet, 8, "Testfälle getestet", this.summary.getError() + this.summary.getSuccessful());
		addCountRow(workbook, sheet, 9, "Testfälle erfolgreich getestet", this.summary.getSuccessful());
		addCountRow(workbook, sheet, 10, "Testfälle getestet mit Fehler", this.summary.getError());
		addCountRow(workbook, sheet, 12, "Testfälle ungetestet", this.summary.getUntested());
		addCountRow(workbook, sheet, 14, "Testfälle nicht unterstützt", this.summary.getUnsupported());
	}


	private void addCountRow(final HSSFWorkbook workbook, final HSSFSheet sheet, final int rowIdx, final String caption, final int count)
	{
		// The count goes through addTextRow, so the cell holds a string rather than a numeric
		// value.
		addTextRow(workbook, sheet, rowIdx, caption, "" + count);
	}
	
	
	/**
	 * Writes a two-column key/value row: the caption in a CELL_KEY cell, and the value
	 * right-aligned through CELL_NUMBER even when it is text such as a version.
	 */
	private void addTextRow(final HSSFWorkbook workbook, final HSSFSheet sheet, final int rowIdx, final String caption, final String text)
	{
		final HSSFRow row = sheet.createRow(rowIdx);
		row.createCell(0).setCellValue(new HSSFRichTextString(caption));
		row.getCell(0).setCellStyle(CellStyleType.CELL_KEY.getCellStyle(workbook));
		row.createCell(1).setCellValue(new HSSFRichTextString(text));
		row.getCell(1).setCellStyle(CellStyleType.CELL_NUMBER.getCellStyle(workbook));
	}
	

	private void createTestCasesSheet(final HSSFWorkbook workbook)
	{
		final HSSFSheet sheet = workbook.createSheet("Testfälle");
		// Freezes row 0 so the column captions stay visible while scrolling.
		sheet.createFreezePane(0, 1, 0, 1);

		// caption
		final HSSFRow caption = sheet.createRow(0);
		TestCaseColumn.setColumnWidths(sheet);
		TestCaseColumn.writeHeader(workbook, sheet, caption);

		// Data rows
		final Map<TestCaseDefinition, MetaData> testcases = this.summary.getTestCases();
		for (TestCaseDefinition testcase : testcases.keySet())
		{
			final MetaData metaData = testcases.get(testcase);
			// Row 0 holds the captions and data rows follow without gaps, so the physical row
			// count is the next free index: 1 for the first test case, 2 for the second.
			final HSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows());

			TestCaseColumn.writeRow(workbook, sheet, row, testcase, metaData);
		}
	}


	private void createTestCaseSheets(final HSSFWorkbook workbook)
	{
		// Maps each base name, cut to at most 28 characters when a suffix is added, to the highest
		// suffix handed out so far. The value 0 marks a name that was used once without a suffix.
		final Map<String, Integer> usedSheetNames = new HashMap<>();
		for (TestCaseDefinition testcase : this.summary.getTestCases().keySet())
		{
			// Slashes are not allowed in sheet names, so they are replaced with underscores.
			String sheetName = StringUtils.replace(testcase.getName(), "/", "_");
			// Sheet name cannot be more than 31 characters
			if (usedSheetNames.containsKey(sheetName) || sheetName.length() > 31)
			{
				// Cut to 28 characters so that the three-character suffix keeps the name at 31
				// characters or fewer.
				sheetName = sheetName.substring(0, sheetName.length() < 28 ? sheetName.length() : 28);

				int count = 1;
				
				if (usedSheetNames.containsKey(sheetName))
				{
					// For example, the first "Login" stores 0. The second finds that entry, gets
					// count 1 and becomes "Login_01", and a third becomes "Login_02". A
					// 40-character name is cut to 28 characters and gets "_01".
					count = usedSheetNames.get(sheetName) + 1;
				}

				usedSheetNames.put(sheetName, count);
				// Pads single-digit counts to two digits, so 3 gives "_03" and 12 gives "_12".
				sheetName += "_" + (count > 9 ? count : "0" + count);
			}
			else
			{
				usedSheetNames.put(sheetName, 0);
			}

			log.debug("Create Sheet [{}]", sheetName);
			final HSSFSheet sheet = workbook.createSheet(sheetName);
			StepSheetWriter.setColumnWidths(sheet);

			// Rows 0 to 3 repeat four TestCaseColumn values for this test case, called with null
			// in place of the MetaData.
			this.writeDetailRow(workbook, sheet, 0, TestCaseColumn.NAME.getCaption(),				TestCaseColumn.NAME.getValue(workbook, testcase, null));
			this.writeDetailRow(workbook, sheet, 1, TestCaseColumn.OPTIONAL.getCaption(),            TestCaseColumn.OPTIONAL.getValue(workbook, testcase, null));
			this.writeDetailRow(workbook, sheet, 2, TestCaseColumn.SHORT_DESCRIPTION.getCaption(),	TestCaseColumn.SHORT_DESCRIPTION.getValue(workbook, testcase, null));
			this.writeDetailRow(workbook, sheet, 3, TestCaseColumn.DESCRIPTION.getCaption(),			TestCaseColumn.DESCRIPTION.getValue(workbook, testcase, null));
			// Starts at row 5, so row 4 is never created and acts as a spacer. The later
			// getPhysicalNumberOfRows() + 1 calls depend on this single gap.
			this.writeDetailRow(workbook, sheet, 5, "Eingangsdaten (Vorbedingung)", "");
			
			final TestCaseState tcInitialScenario = testcase.getInitialState();
			if (tcInitialScenario != null)
			{
				this.writeDetailRow(workbook, sheet, 6, "Konnektor-Status", tcInitialScenario.isOn() ? "eingeschaltet" : "ausgeschaltet");
				this.writeDetailRow(workbook, sheet, 7, "Verbindungsstatus", tcInitialScenario.isOnline() ? "online" : "offline");

				if (tcInitialScenario.getAuthenticationMechanism() != null)
					this.writeDetailRow(workbook, sheet, 8, "Authentifizierung", tcInitialScenario.getAuthenticationMechanism().getLabel());

				// Row 4 is the only index left uncreated, so the physical row count plus one is
				// the next free index. For example, rows 0-3 and 5-8 give 8 + 1 = 9; without row 8
				// the count is 7 and the next index is 8.
				if (tcInitialScenario.getCetpAuthenticationMechanism() != null)
					this.writeDetailRow(workbook, sheet, sheet.getPhysicalNumberOfRows() + 1, "CETP-Authentifizierung", tcInitialScenario.getCetpAuthenticationMechanism().getLabel());

				if (tcInitialScenario.getSdsStatus() != null)
					this.writeDetailRow(workbook, sheet, sheet.getPhysicalNumberOfRows() + 1, "Dienstverzeichnisdienst", tcInitialScenario.getSdsStatus().getLabel());
				
				if (tcInitialScenario.getSubscriptionTerminationTime()!=null)
					this.writeDetailRow(workbook, sheet, sheet.getPhysicalNumberOfRows() + 1, "Gültigkeit Subscriptions", tcInitialScenario.getSubscriptionTerminationTime().toString() + " ms");

				// Collects one "client > terminal > card" line per configured card in the initial
				// state, in client, terminal and card order.
				final List<String> cardLines = new ArrayList<>();
				
				for (ClientState        cs : tcInitialScenario.getClientStates()) {
					final Client  client = configLookup.getClientManager().getClient(cs.getClientId());
					for (TerminalState  ts : cs.getTerminalStates()) {
						final Terminal term   = configLookup.getMailService().getTerminal(client.getId(), ts.getTerminalId());
						for (String 	csId : ts.getCards()) {
							// Card ids that have no configured card are skipped.
							final Card c = configLookup.getConfig().getCardById(csId);
							if (c!=null) {
								cardLines.add(client.getLabel() + " > " + term.getName() + " > " + c.getLabel());
							}						
						}
					}
				}
				
				for (int i=0; i< cardLines.size(); i++) {
					final String line =  cardLines.get(i); 
					// Only the first card line carries the caption; the rest leave column 0 empty
					// so the lines read as one list.
					this.writeDetailRow(workbook, sheet, sheet.getPhysicalNumberOfRows() + 1, (i>0) ? "" : "Gesteckte Karten", line);
				}		
			}
			
			// Empty row between the preconditions and the steps
			sheet.createRow(sheet.getPhysicalNumberOfRows() + 1);
			// The steps caption follows the empty spacer row created just above; the step header
			// and step rows then come one after another.
			this.writeDetailRow(workbook, sheet, sheet.getPhysicalNumberOfRows() + 1, TestCaseColumn.STEPS.getCaption(), "");

			// Create Header
			StepSheetWriter.writeHeader(workbook, sheet, sheet.createRow(sheet.getPhysicalNumberOfRows() + 1));
			
			// Data Rows
			
			final List<TestCaseStepDefinition> steps = testcase.getSteps();
			int i = 1;

			for (TestCaseStepDefinition step : steps)
			{
				// Step numbers start at 1 and follow the order of the step list.
				StepSheetWriter.writeRow(workbook, sheet, sheet.createRow(sheet.getPhysicalNumberOfRows() + 1), step, i++);
			}
		}
	}


	/**
	 * Writes a caption in columns 0-1 (merged, CELL_KEY) and the value in columns 2-5 (merged,
	 * CELL_TEXT). Every cell in each merged range is created and styled, so borders and fill cover
	 * the whole range rather than just its first cell.
	 */
	private void writeDetailRow(final HSSFWorkbook workbook, final HSSFSheet sheet, final int rowIdx, final String title, final String value)
	{
		final HSSFRow row = sheet.createRow(rowIdx);
		row.createCell(0).setCellValue(new HSSFRichTextString(title));
		row.getCell(0).setCellStyle(CellStyleType.CELL_KEY.getCellStyle(workbook));
		row.createCell(1).setCellStyle(CellStyleType.CELL_KEY.getCellStyle(workbook));
		sheet.addMergedRegion(new CellRangeAddress(rowIdx, rowIdx, 0, 1));

		row.createCell(2).setCellValue(new HSSFRichTextString(value));
		row.getCell(2).setCellStyle(CellStyleType.CELL_TEXT.getCellStyle(workbook));
		row.createCell(3).setCellStyle(CellStyleType.CELL_TEXT.getCellStyle(workbook));
		row.createCell(4).setCellStyle(CellStyleType.CELL_TEXT.getCellStyle(workbook));
		row.createCell(5).setCellStyle(CellStyleType.CELL_TEXT.getCellStyle(workbook));
		sheet.addMergedRegion(new CellRangeAddress(rowIdx, rowIdx, 2, 5));
	}


	/**
	 * Save generated XLS report to the output file
	 * 
	 * @param workbook Workbook of the generated XLS report
	 * @return Result of file writing
	 */
	private boolean saveWorkbook(final HSSFWorkbook workbook)
	{
		log.debug("Save generated XLS testcase summery");

		// Creates any missing parent directories before the stream is opened.
		this.outputFile.getParentFile().mkdirs();

		// try-with-resources closes the stream after a successful write and also when writing
		// fails.
		try (final FileOutputStream fileOut = new FileOutputStream(this.outputFile))
		{
			workbook.write(fileOut);
			log.debug("Saved XLS testcase summery successful");

			return true;
		}
		catch (final IOException e)
		{
			// Write errors are logged at debug level only and reported through the false return
			// value.
			log.debug("Error saving XLS testcase summery", e);

			return false;
		}
	}
}
