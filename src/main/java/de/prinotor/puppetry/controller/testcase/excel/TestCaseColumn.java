/*
 * Each constant is one column of the overview sheet, and its ordinal is the column index, so
 * reordering the constants reorders the sheet. setColumnWidths, writeHeader and writeRow walk
 * values() and ask getValue for the text and getStyle for the cell style. The result cell's text
 * and style follow the same order of flags, so both methods must change together.
 */
package de.prinotor.puppetry.controller.testcase.excel;

import de.prinotor.puppetry.domain.config.testcase.MetaData;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * The columns of the sheet that lists the test cases of a set, one row per test case; the first
 * four also caption a test case's own sheet.
 */
enum TestCaseColumn
{
	NAME("Name", 40),
	OPTIONAL("Optional", 10),
	SHORT_DESCRIPTION("Kurzbeschreibung", 50),
	DESCRIPTION("Beschreibung", 80),
	/** the number of steps */
	STEPS("Testschritte", 12),
	/** when the test case ran last */
	EXECUTION_TIME("Letzte Ausf\u00fchrung", 22),
	/** the result of the last run, or whether it is untested or not supported */
	RESULT("Ergebnis", 18);

	private final String caption;
	/** width in characters */
	private final int width;

	TestCaseColumn(final String caption, final int width)
	{
		this.caption = caption;
		this.width = width;
	}

	public String getCaption()
	{
		return this.caption;
	}

	/**
	 * @param metaData the meta data of the last run; only needed for the execution time and the result
	 */
	public String getValue(@SuppressWarnings("unused") final HSSFWorkbook workbook, final TestCaseDefinition definition, final MetaData metaData)
	{
		switch (this)
		{
			// Every constant after EXECUTION_TIME falls to the default branch, so a newly added
			// constant would show the result text.
			case NAME:
				return definition.getName();
			case OPTIONAL:
				return definition.isOptional() ? "ja" : "nein";
			case SHORT_DESCRIPTION:
				return definition.getShortDescription();
			case DESCRIPTION:
				return definition.getDescription();
			case STEPS:
				return Integer.toString(definition.getSteps().size());
			case EXECUTION_TIME:
				// Formatted with the date style's format and stored as text rather than as a date
				// value.
				return metaData.getExecutionTime() != null ? CellStyleType.CELL_DATE.getDateFormat().format(metaData.getExecutionTime()) : "";
			default:
				// Unsupported wins over untested, and untested wins over pass or fail; no
				// execution time and no unsupported flag gives ungetestet.
				if (metaData.isUnsupportedFlag())
				{
					return "nicht unterst\u00fctzt";
				}
				if (metaData.getExecutionTime() == null)
				{
					return "ungetestet";
				}
				return metaData.isResult() ? "erfolgreich" : "fehlerhaft";
		}
	}

	private CellStyleType getStyle(final MetaData metaData)
	{
		switch (this)
		{
			case STEPS:
				return CellStyleType.CELL_NUMBER;
			case EXECUTION_TIME:
				return CellStyleType.CELL_DATE;
			case RESULT:
				if (metaData.isUnsupportedFlag())
				{
					return CellStyleType.CELL_UNSUPPORTED;
				}
				if (metaData.getExecutionTime() == null)
				{
					return CellStyleType.CELL_UNTESTED;
				}
				return metaData.isResult() ? CellStyleType.CELL_PASS : CellStyleType.CELL_FAIL;
			default:
				return CellStyleType.CELL_TEXT;
		}
	}

	public static void setColumnWidths(final HSSFSheet sheet)
	{
		for (TestCaseColumn column : values())
		{
			// Widths are in 1/256 of a character, so NAME's 40 becomes 10240.
			sheet.setColumnWidth(column.ordinal(), column.width * 256);
		}
	}

	public static void writeHeader(final HSSFWorkbook workbook, @SuppressWarnings("unused") final HSSFSheet sheet, final HSSFRow row)
	{
		for (TestCaseColumn column : values())
		{
			// Header cells use the header style in every column.
			row.createCell(column.ordinal()).setCellValue(new HSSFRichTextString(column.getCaption()));
			row.getCell(column.ordinal()).setCellStyle(CellStyleType.CELL_HEADER.getCellStyle(workbook));
		}
	}

	public static void writeRow(final HSSFWorkbook workbook, @SuppressWarnings("unused") final HSSFSheet sheet, final HSSFRow row,
			final TestCaseDefinition definition, final MetaData metaData)
	{
		// Every column is written, so metaData must be non-null even though the first columns
		// ignore it.
		for (TestCaseColumn column : values())
		{
			row.createCell(column.ordinal()).setCellValue(new HSSFRichTextString(column.getValue(workbook, definition, metaData)));
			row.getCell(column.ordinal()).setCellStyle(column.getStyle(metaData).getCellStyle(workbook));
		}
	}
}
