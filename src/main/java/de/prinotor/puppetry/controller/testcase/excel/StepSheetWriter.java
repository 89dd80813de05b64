/*
 * Fills a step sheet with Apache POI: setColumnWidths and writeHeader prepare the six columns,
 * then writeRow is called once per step with its number. CAPTIONS, WIDTHS and the values built in
 * writeRow share their indexes, so the three must keep the same order and length. The target and
 * validation cells are assembled from the step's own objects, with placeholders for missing parts.
 */
package de.prinotor.puppetry.controller.testcase.excel;

import de.prinotor.puppetry.domain.config.testcase.step.CardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.ConnectTerminalStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.FireEventStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.TerminalStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.validation.Validation;
import de.prinotor.puppetry.domain.config.testcase.validation.Validator;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes the steps of a test case into its sheet, one row per step: its number, type,
 * descriptions, what it acts on and how it is validated.
 */
final class StepSheetWriter
{
	private static final String[] CAPTIONS = { "Nr.", "Art", "Kurzbeschreibung", "Beschreibung", "Betrifft", "Pr\u00fcfung" };
	/** widths in characters */
	private static final int[] WIDTHS = { 6, 18, 40, 60, 40, 40 };

	private StepSheetWriter()
	{
	}

	public static void setColumnWidths(final HSSFSheet sheet)
	{
		for (int i = 0; i < WIDTHS.length; i++)
		{
			// POI counts column widths in 1/256 of a character, so 40 characters become 10240
			// units.
			sheet.setColumnWidth(i, WIDTHS[i] * 256);
		}
	}

	public static void writeHeader(final HSSFWorkbook workbook, @SuppressWarnings("unused") final HSSFSheet sheet, final HSSFRow row)
	{
		for (int i = 0; i < CAPTIONS.length; i++)
		{
			row.createCell(i).setCellValue(new HSSFRichTextString(CAPTIONS[i]));
			row.getCell(i).setCellStyle(CellStyleType.CELL_HEADER.getCellStyle(workbook));
		}
	}

	public static void writeRow(final HSSFWorkbook workbook, @SuppressWarnings("unused") final HSSFSheet sheet, final HSSFRow row,
			final TestCaseStepDefinition step, final int stepNo)
	{
		// The type cell strips the suffix from the class name, so FireEventStepDefinition becomes
		// FireEvent.
		final String[] values = {
				Integer.toString(stepNo),
				step.getClass().getSimpleName().replace("StepDefinition", ""),
				step.getShortDescription(),
				step.getDescription(),
				describeTarget(step),
				describeValidation(step.getValidation()) };
		for (int i = 0; i < values.length; i++)
		{
			row.createCell(i).setCellValue(new HSSFRichTextString(values[i]));
			// Only the first column gets the number style; the number itself is still written as
			// text.
			row.getCell(i).setCellStyle((i == 0 ? CellStyleType.CELL_NUMBER : CellStyleType.CELL_TEXT).getCellStyle(workbook));
		}
	}

	/**
	 * @return what the step acts on: "client > terminal > card", "client > terminal > state" or the event topic
	 */
	private static String describeTarget(final TestCaseStepDefinition step)
	{
		// Client label PS1, terminal T1 and card C1 give "PS1 > T1 > C1", and any missing part is
		// shown as ?.
		if (step instanceof TerminalStepDefinition)
		{
			final TerminalStepDefinition terminalStep = (TerminalStepDefinition) step;
			final String target = label(terminalStep.getClient() != null ? terminalStep.getClient().getLabel() : null) + " > "
					+ label(terminalStep.getTerminal() != null ? terminalStep.getTerminal().getName() : null) + " > ";
			if (step instanceof CardStepDefinition)
			{
				final CardStepDefinition cardStep = (CardStepDefinition) step;
				return target + label(cardStep.getCard() != null ? cardStep.getCard().getLabel() : null);
			}
			// A terminal step that is not a card step is read as a connect step and shows its
			// state as verbunden or getrennt.
			return target + (((ConnectTerminalStepDefinition) step).isState() ? "verbunden" : "getrennt");
		}
		if (step instanceof FireEventStepDefinition)
		{
			return ((FireEventStepDefinition) step).getTopic();
		}
		// Steps of any other kind leave the cell empty.
		return "";
	}

	private static String describeValidation(final Validation validation)
	{
		if (validation == null)
		{
			return "";
		}
		final StringBuilder text = new StringBuilder();
		for (Validator validator : validation.getValidators())
		{
			final String className = validator.getClassName();
			// Only the part after the last dot is kept; a name without a dot stays whole, since
			// lastIndexOf gives -1 and the substring starts at 0.
			text.append(className.substring(className.lastIndexOf('.') + 1)).append('\n');
		}
		if (validation.getCommentRequired())
		{
			text.append("Kommentar erforderlich\n");
		}
		if (validation.getUploadsRequired() > 0)
		{
			text.append(validation.getUploadsRequired()).append(" Datei(en) hochzuladen\n");
		}
		// trim drops the newline after the last entry; one validator and two uploads give two
		// lines, the second being "2 Datei(en) hochzuladen".
		return text.toString().trim();
	}

	private static String label(final String label)
	{
		return label != null ? label : "?";
	}
}
