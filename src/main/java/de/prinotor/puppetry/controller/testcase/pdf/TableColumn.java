/*
 * Immutable description of one table column, read through TableLayout: its width, title, title and
 * cell alignment, and whether it gets a background. The width-only constructor yields an untitled,
 * left-aligned column with no background, while the full constructor always sets background to
 * true.
 */
package de.prinotor.puppetry.controller.testcase.pdf;

/**
 * A column of a {@link TableLayout}: its width, title and alignments. A column made with a width
 * only is a spacer: no title and no background.
 */
public class TableColumn {

	private final float width;
	private final String title;
	private final Alignment titleAlignment;
	private final Alignment alignment;
	private final boolean background;

	public TableColumn(float width) {
		this.width = width;
		this.title = "";
		this.titleAlignment = Alignment.LEFT;
		this.alignment = Alignment.LEFT;
		this.background = false;
	}

	/**
	 * @param titleAlignment alignment of the title
	 * @param alignment      alignment of the cells
	 */
	public TableColumn(float width, String title, Alignment titleAlignment, Alignment alignment) {
		this.width = width;
		this.title = title;
		this.titleAlignment = titleAlignment;
		this.alignment = alignment;
		this.background = true;
	}

	/**
	 * Widths are summed by TableLayout.getColumnStartX to place each later column.
	 */
	public float getWidth() {
		return width;
	}

	public String getTitle() {
		return title;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	/**
	 * Fixed by the constructor used: true for titled columns, false for width-only ones.
	 */
	public boolean hasBackground() {
		return background;
	}
}
