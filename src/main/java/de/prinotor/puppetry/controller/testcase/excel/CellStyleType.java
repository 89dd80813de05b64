/*
 * Supplies the Apache POI cell styles, fonts and a date format used for the XLS test case summary.
 * Each constant lazily builds one cell style and one font per workbook and caches them in weak
 * maps. A workbook therefore gets the same objects on every call, and entries drop out once the
 * workbook is unreferenced. getCellStyle first sets shared defaults (solid white fill, thin
 * borders, wrapped text, left/top alignment) and then calls the constant's applyStyle override.
 * That override may pull in the constant's own font through getFont and its applyFont override.
 */
package de.prinotor.puppetry.controller.testcase.excel;

import java.text.DateFormat;
import java.util.WeakHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor.HSSFColorPredefined;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * CELL_DEFAULT overrides no hook and keeps the shared defaults unchanged; every other constant
 * overrides applyStyle.
 */
enum CellStyleType
{
	/** Default style for Cells without additional formatting */
	CELL_DEFAULT,
	/** Header style for Cells with headline text */
	CELL_HEADER
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			// Fetches this constant's own cached font for the same workbook, so the settings from
			// applyFont below end up on the style.
			style.setFont(this.getFont(workbook));
			// The fill colour is visible only because getCellStyle has already set the
			// SOLID_FOREGROUND pattern.
			style.setFillForegroundColor(HSSFColorPredefined.PALE_BLUE.getIndex());
			style.setAlignment(HorizontalAlignment.LEFT);
			style.setVerticalAlignment(VerticalAlignment.TOP);
		}
		
		@Override
		protected void applyFont(final HSSFFont font)
		{
			font.setBold(true);
		}
	},
	/** Style for Cells with date text */
	CELL_DATE
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			style.setAlignment(HorizontalAlignment.RIGHT);
			style.setVerticalAlignment(VerticalAlignment.TOP);
			// createDataFormat().getFormat returns the workbook's index for this pattern and adds
			// it to the workbook's format table if it is not there yet.
			style.setDataFormat(workbook.createDataFormat().getFormat("dd.MM.yy HH:mm z"));
		}
	},
	/** Style for Cells with failed test state */
	CELL_FAIL
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			style.setFont(this.getFont(workbook));
			style.setFillForegroundColor(HSSFColorPredefined.RED.getIndex());
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
		}
		
		@Override
		protected void applyFont(final HSSFFont font)
		{
			font.setBold(true);
			font.setColor(HSSFColorPredefined.WHITE.getIndex());
		}
	},
	/** Style for Cells with passed test state */
	CELL_PASS
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			style.setFont(this.getFont(workbook));
			style.setFillForegroundColor(HSSFColorPredefined.GREEN.getIndex());
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
		}
		
		@Override
		protected void applyFont(final HSSFFont font)
		{
			font.setBold(true);
			font.setColor(HSSFColorPredefined.WHITE.getIndex());
		}
	},
	/** Style for Cells with unsupported test state */
	CELL_UNSUPPORTED
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			style.setFont(this.getFont(workbook));
			style.setFillForegroundColor(HSSFColorPredefined.LAVENDER.getIndex());
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
		}
		
		@Override
		protected void applyFont(final HSSFFont font)
		{
			font.setBold(true);
			font.setColor(HSSFColorPredefined.WHITE.getIndex());
		}
	},
	/** Style for Cells with untested state */
	CELL_UNTESTED
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			style.setFont(this.getFont(workbook));
			style.setFillForegroundColor(HSSFColorPredefined.GREY_25_PERCENT.getIndex());
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
		}
		
		@Override
		protected void applyFont(final HSSFFont font)
		{
			font.setBold(true);
			font.setColor(HSSFColorPredefined.BLACK.getIndex());
		}
	},
	/** Style for Cells with key text */
	CELL_KEY
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			style.setAlignment(HorizontalAlignment.RIGHT);
			// One indent level keeps the text off the cell border; CELL_KEY, CELL_TEXT and
			// CELL_NUMBER all use it.
			style.setIndention((short) 1);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			style.setFillForegroundColor(HSSFColorPredefined.PALE_BLUE.getIndex());
		}
	},
	/** Style for Cells with text */
	CELL_TEXT
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			style.setAlignment(HorizontalAlignment.LEFT);
			style.setIndention((short) 1);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			style.setFillForegroundColor(HSSFColorPredefined.WHITE.getIndex());
		}
	},
	/** Style for Cells with number text */
	CELL_NUMBER
	{
		@Override
		protected void applyStyle(final HSSFCellStyle style, final HSSFWorkbook workbook)
		{
			style.setAlignment(HorizontalAlignment.RIGHT);
			style.setIndention((short) 1);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			style.setFillForegroundColor(HSSFColorPredefined.WHITE.getIndex());
		}
	};

	/**
	 * Keyed by workbook because a style created by one workbook can only be used in that same
	 * workbook. Entries are dropped once their workbook is no longer referenced elsewhere.
	 */
	final Map<HSSFWorkbook, HSSFCellStyle> cellStyles = new WeakHashMap<>();
	
	
	/**
	 * Creates the style on the first request for a workbook and returns the cached instance
	 * afterwards. The check-then-put on the WeakHashMap is not atomic, which is why the method is
	 * synchronized on the constant.
	 */
	public final synchronized HSSFCellStyle getCellStyle(final HSSFWorkbook workbook)
	{
		if (!this.cellStyles.containsKey(workbook))
		{
			final HSSFCellStyle style = workbook.createCellStyle();
			style.setFillForegroundColor(HSSFColorPredefined.WHITE.getIndex());
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			style.setBorderBottom(BorderStyle.THIN);
			style.setBorderLeft(BorderStyle.THIN);
			style.setBorderRight(BorderStyle.THIN);
			style.setBorderTop(BorderStyle.THIN);
			style.setWrapText(true);
			
			style.setAlignment(HorizontalAlignment.LEFT);
			style.setVerticalAlignment(VerticalAlignment.TOP);

			// Runs after the defaults so the constant's settings replace them. For example,
			// CELL_FAIL turns the white fill red and the left/top alignment into centre/centre.
			this.applyStyle(style, workbook);
			this.cellStyles.put(workbook, style);
		}

		assert this.cellStyles.containsKey(workbook);

		return this.cellStyles.get(workbook);
	}


	/**
	 * Hook for per-constant formatting. The style passed in already carries the shared defaults
	 * and belongs to the given workbook.
	 */
	protected void applyStyle(@SuppressWarnings("unused") final HSSFCellStyle style, @SuppressWarnings("unused") final HSSFWorkbook workbook)
	{
		// do nothing
	}	
	
	
	/**
	 * Created on the first getDateFormat call and then shared by every caller of this constant.
	 */
	DateFormat dateFormat = null;

	
	public final synchronized DateFormat getDateFormat()
	{
		if (this.dateFormat == null)
		{
			// Uses the German locale with a short date part and a long time part. applyDateFormat
			// may adjust the formatter before it is stored in the field.
			final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.GERMANY);
			this.applyDateFormat(dateFormat);
			this.dateFormat = dateFormat;
		}

		assert this.dateFormat != null;

		return this.dateFormat;
	}	
	

	protected void applyDateFormat(@SuppressWarnings("unused") final DateFormat dateFormat)
	{
		// do nothing
	}

	
	/**
	 * Filled by getFont, one font per workbook. It stays empty for constants whose applyStyle
	 * never calls getFont.
	 */
	final Map<HSSFWorkbook, HSSFFont> fonts = new WeakHashMap<>();

	
	/**
	 * Applies the same lazy, synchronized, per-workbook caching as getCellStyle, but to fonts.
	 */
	public final synchronized HSSFFont getFont(final HSSFWorkbook workbook)
	{
		if (!this.fonts.containsKey(workbook))
		{
			final HSSFFont font = workbook.createFont();
			this.applyFont(font);
			this.fonts.put(workbook, font);
		}

		assert this.fonts.containsKey(workbook);

		return this.fonts.get(workbook);
	}


	/**
	 * Hook for per-constant font settings, called once per workbook before the font is cached.
	 */
	protected void applyFont(@SuppressWarnings("unused") final HSSFFont font)
	{
		// do nothing
	}
}
