/*
 * Holds the geometry and styling of one table plus its ordered columns. All values except the
 * columns are fixed at construction. Columns are appended afterwards, and the order of addColumn
 * calls is their left-to-right order. Column edges are derived on demand by summing widths from
 * startX; stopX is kept as given and never consulted in that calculation.
 */
package de.prinotor.puppetry.controller.testcase.pdf;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * The layout of a table in a PDF report: its horizontal extent, the fonts and colours of header
 * and cells, the line height, grid and border lines, the cell padding and its columns, laid out
 * from left to right.
 */
public class TableLayout {

	private final float startX;
	private final float stopX;
	private final Color headerColor;
	private final PDFont headerFont;
	private final float headerFontSize;
	private final Color cellColor;
	private final PDFont cellFont;
	private final float cellFontSize;
	private final float lineHeight;
	private final Color gridColor;
	private final float gridLineWidth;
	private final Color borderColor;
	private final float borderLineWidth;
	private final float cellPadding;
	/**
	 * The only mutable state; addColumn appends, and nothing here removes or reorders.
	 */
	private final List<TableColumn> columns = new ArrayList<>();

	public TableLayout(float startX, float stopX, Color headerColor, PDFont headerFont, float headerFontSize, Color cellColor,
			PDFont cellFont, float cellFontSize, float lineHeight, Color gridColor, float gridLineWidth, Color borderColor,
			float borderLineWidth, float cellPadding) {
		this.startX = startX;
		this.stopX = stopX;
		this.headerColor = headerColor;
		this.headerFont = headerFont;
		this.headerFontSize = headerFontSize;
		this.cellColor = cellColor;
		this.cellFont = cellFont;
		this.cellFontSize = cellFontSize;
		this.lineHeight = lineHeight;
		this.gridColor = gridColor;
		this.gridLineWidth = gridLineWidth;
		this.borderColor = borderColor;
		this.borderLineWidth = borderLineWidth;
		this.cellPadding = cellPadding;
	}

	public void addColumn(TableColumn column) {
		columns.add(column);
	}

	/**
	 * index must lie in 0 to count - 1, otherwise List.get throws IndexOutOfBoundsException.
	 */
	public TableColumn getColumn(int index) {
		return columns.get(index);
	}

	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * @return the left edge of the column: the table's start plus the widths of the columns before it
	 */
	public float getColumnStartX(int index) {
		// Sums widths on every call, so the cost grows with index. Example: startX 50 and widths
		// 30, 262, 50 give index 2 → 50 + 30 + 262 = 342. Index 0 returns startX. An index equal
		// to the column count still succeeds and yields the right edge of the last column; a
		// larger index throws.
		float x = startX;
		for (int i = 0; i < index; i++) {
			x += columns.get(i).getWidth();
		}
		return x;
	}

	public float getColumnStopX(int index) {
		// Unlike getColumnStartX, this needs a valid column index. Example continued: 342 + 50 =
		// 392.
		return getColumnStartX(index) + columns.get(index).getWidth();
	}

	public float getStartX() {
		return startX;
	}

	public float getStopX() {
		return stopX;
	}

	public Color getHeaderColor() {
		return headerColor;
	}

	public PDFont getHeaderFont() {
		return headerFont;
	}

	public float getHeaderFontSize() {
		return headerFontSize;
	}

	public PDFont getCellFont() {
		return cellFont;
	}

	public float getCellFontSize() {
		return cellFontSize;
	}

	public float getLineHeight() {
		return lineHeight;
	}

	public Color getGridColor() {
		return gridColor;
	}

	public float getGridLineWidth() {
		return gridLineWidth;
	}

	public float getCellPadding() {
		return cellPadding;
	}
}
