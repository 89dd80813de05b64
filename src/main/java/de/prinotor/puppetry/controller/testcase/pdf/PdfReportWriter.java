package de.prinotor.puppetry.controller.testcase.pdf;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eine Schreibklasse für das PDF-Reporting.
 */
public class PdfReportWriter {

    /**
     * Lower left corner (70, 55), upper right (582, 757): 512 points wide and 702 high. new
     * PDPage() uses US Letter (612 x 792), which leaves margins of 70 left, 30 right, 55 bottom
     * and 35 top.
     */
    public static final PDRectangle CONTENT_AREA = new PDRectangle(new BoundingBox(70, 55, 582, 757));

    public static final PDFont BOLD_FONT = PDType1Font.HELVETICA_BOLD;
    public static final PDFont REGULAR_FONT = PDType1Font.HELVETICA;
    public static final Color TEXT_COLOR = Color.black;
    public static final Color BACKGROUND_GREY = new Color(244, 244, 244);
    public static final Color GRID_GREY = new Color(224, 224, 224);
    public static final Color ERROR_RED = new Color(249, 209, 209);
    public static final float BODY_FONT_SIZE = 11;
    public static final float LINE_HEIGHT = 15;
    public static final float HEADER_HEIGHT = 20;
    public static final float TITLE_HEIGHT = 35;
    public static final float SMALL_FONT_SIZE = 10;
    public static final float HEADING_FONT_SIZE = 14;
    public static final float CAPTION_FONT_SIZE = 8;
    public static final float SECTION_SPACING = 18;
    public static final float LABEL_FONT_SIZE = 14;
    public static final float NOTE_FONT_SIZE = 10;
    /**
     * Half a line: 7.5 points.
     */
    public static final float PARAGRAPH_GAP = LINE_HEIGHT * 0.5f;

    protected static final String IMAGE_PATH = "/de/prinotor/puppetry/controller/report/images/";
    protected static final String LOGO_PATH = IMAGE_PATH + "Logo_dranovia_PuppetryPDF.png";

    private static final Logger LOG = LoggerFactory.getLogger(PdfReportWriter.class);

    private final PDDocument document;
    private PDPage page;
    private PDPageContentStream contentStream;
    private HeaderRenderer header;

    private float cursorY;

    public PdfReportWriter(PDDocument document) {
        this.document = document;
    }

    public void newPage() throws IOException {
        // The previous page's stream is closed before a new one is opened, so each page's content
        // goes only through its own stream.
        if (contentStream != null) {
            contentStream.close();
        }

        page = new PDPage();
        document.addPage(page);
        contentStream = new PDPageContentStream(document, page);

        // Without a header the cursor starts at the top of the content area, Y = 757.
        cursorY = CONTENT_AREA.getUpperRightY();

        if (header != null) {
            // continue below the rendered header
            cursorY = header.renderHeader(document, page, contentStream).getLowerLeftY();
        }
    }

    public HeaderRenderer getHeader() {
        return header;
    }

    public void setHeader(HeaderRenderer header) {
        this.header = header;
    }

    public PDDocument getDocument() {
        return document;
    }

    public PDPage getPage() {
        return page;
    }

    public PDPageContentStream getContentStream() {
        return contentStream;
    }

    public PDRectangle getContentArea() {
        return CONTENT_AREA;
    }

    public float getCursorY() {
        return cursorY;
    }

    public void moveDown(float distance) {
        // Moves the cursor without a page-break check. Use reserveSpace when the page may
        // overflow.
        cursorY -= distance;
    }

    // ==================== Public API ====================

    /**
     * Gibt einen Schlüssel:Wert-Paar in einem Bereich aus, in welchem die Breite dynamisch durch die erste Spalte (Schlüssel) festgelegt wird.
     * @param k Schlüssel
     * @param v Wert
     * @param bold Boolean, ob die Warte fett ("bold") dargestellt werden
     * @param colAutoWidth Boolean, ob die Breite der ersten Spalte mit Hilfe der Funktion {@link PDFont#getStringWidth(String)} berechnet wird.<br>
     *                     Sollte diese Option <code>false</code> gesetzt werden, wird die Spaltenbreite auf 130px festgelegt.
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addKeyValue(String k, String v, boolean bold, boolean colAutoWidth) throws IOException {
        float width;
        if (colAutoWidth) {
            // getStringWidth returns 1/1000 text-space units, so the width is scaled by the font
            // size: a key measuring 2000 units at 11 points needs 22 points. No padding is added,
            // so the value starts directly after the key.
            width = (BOLD_FONT.getStringWidth(k) * BODY_FONT_SIZE / 1000f);
        } else {
            width = 130;
        }
        return addKeyValueRow(k, v, bold, width);
    }

    public PDRectangle addKeyValueRow(String k, String v, boolean bold, float width) throws IOException {
        // x_col1 = x_margin
        float margin = CONTENT_AREA.getLowerLeftX();
        float keyWidth = width;
        // The value column takes the rest of the content width. With the fixed 130-point key
        // column that is 512 - 130 = 382 points, starting at x = 200.
        float valueWidth = CONTENT_AREA.getWidth() - keyWidth;
        float x_col2 = margin + keyWidth;
        PDFont font = bold ? BOLD_FONT : REGULAR_FONT;

        PDRectangle r_k = PdfLayout.drawLabel(contentStream, margin, cursorY, null, font, BODY_FONT_SIZE, k);
        PDRectangle r_v = PdfLayout.drawTextJustified(v, x_col2, cursorY, valueWidth, contentStream, font, BODY_FONT_SIZE, LINE_HEIGHT, true);
        // The cursor continues below whichever of key and value reaches lower, so a wrapped
        // multi-line value pushes the next row down.
        PDRectangle rectangle = PdfLayout.unionRect(r_k, r_v);
        cursorY = rectangle.getLowerLeftY();
        return rectangle;
    }

    /**
     * Gibt einen Schlüssel:Wert-Paar in einem Bereich aus
     * @param k Schlüssel
     * @param v Wert
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addKeyValue(String k, String v) throws IOException {
        return addKeyValue(k, v, false, false);
    }

    /**
     * Gibt einen Schlüssel:Wert-Paar in einem Bereich aus
     * @param k Schlüssel
     * @param v Wert
     * @param bold Boolean, ob die Warte fett ("bold") dargestellt werden
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addKeyValueStyled(String k, String v, boolean bold) throws IOException {
        return addKeyValue(k, v, bold, false);
    }

    /**
     * Gibt eine Überschrift im Bereich aus
     * @param text auszugebener Text
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addHeading(String text) throws IOException {
        // Headings are set at 30 points with 50-point line spacing and leave an extra 10 points
        // below.
        PDRectangle rectangle = PdfLayout.drawTextJustified(text, CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getWidth(), contentStream, BOLD_FONT, 30, 50, false);
        cursorY = rectangle.getLowerLeftY() - 10;// Extra spacing
        return rectangle;
    }

    /**
     * Gibt einen Untertitel im Bereich aus
     * @param text auszugebener Text
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addSubheading(String text) throws IOException {
        PDRectangle rectangle = PdfLayout.drawTextJustified(text, CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getWidth(), contentStream, REGULAR_FONT, NOTE_FONT_SIZE * 2, TITLE_HEIGHT, true);
        cursorY = rectangle.getLowerLeftY();
        return rectangle;
    }

    /**
     * Schreibt einen Text mit fester Breite am rechten Rand auf Höhe der vorherigen Zeile.
     * Der Cursor (cursorY) wird dabei nicht verändert.
     *
     * @param text Der auszugebene Text.
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addRightNote(String text) throws IOException {
        // Drawn 15 + 7.5 = 22.5 points above the cursor, in a 130-point box from x = 452 to the
        // right edge, so it lines up with the previously written line.
        return PdfLayout.drawTextJustified(text, CONTENT_AREA.getUpperRightX() - 130, cursorY + LINE_HEIGHT + PARAGRAPH_GAP, 130, contentStream, REGULAR_FONT,
            NOTE_FONT_SIZE, LINE_HEIGHT, false);
    }

    /**
     * Gibt einen fett gedruckten Abschnittstitel im Bereich aus
     * @param text auszugebener Text
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addSectionTitle(String text) throws IOException {
        PDRectangle rectangle = PdfLayout.drawTextJustified(text, CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getWidth(), contentStream, BOLD_FONT, SMALL_FONT_SIZE, LINE_HEIGHT - 1, true);
        cursorY = rectangle.getLowerLeftY();
        return rectangle;
    }

    /**
     * Gibt einen normalen Text im Bereich aus.
     * @param text auszugebener Text
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addText(String text) throws IOException {
        return addText(text, false);
    }

    /**
     * Gibt einen Paragrahphen-Block im Bereich aus (Zeilenumbruch nach Ausgabe)
     * @param text auszugebener Text
     * @param bold Boolean, ob die Warte fett ("bold") dargestellt werden
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addText(String text, boolean bold) throws IOException {
        PDRectangle rectangle = PdfLayout.drawTextJustified(text, CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getWidth(), contentStream, bold ? BOLD_FONT : REGULAR_FONT, BODY_FONT_SIZE, LINE_HEIGHT, true);
        cursorY = rectangle.getLowerLeftY();
        return rectangle;
    }

    /**
     * Gibt einen Paragrahphen-Block im Bereich (ab linken Rand) aus (Zeilenumbruch nach Ausgabe)
     * @param text auszugebener Text
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addSmallText(String text) throws IOException {
        PDRectangle rectangle = PdfLayout.drawWrappedText(text, CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getWidth(), contentStream, REGULAR_FONT, CAPTION_FONT_SIZE,
            LINE_HEIGHT - 1, false);
        cursorY = rectangle.getLowerLeftY();
        return rectangle;
    }

    /**
     * Gibt einen Paragrahphen-Block mit vorgängiger Einrückung aus (Zeilenumbruch nach Ausgabe)
     * @param text auszugebener Text
     * @param bold Boolean, ob die Warte fett ("bold") dargestellt werden
     * @param indentionX Einrückung vom linken Rand
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addIndentedText(String text, boolean bold, int indentionX) throws IOException {
        PDRectangle rectangle = PdfLayout.drawTextJustified(text, CONTENT_AREA.getLowerLeftX() + indentionX, cursorY, CONTENT_AREA.getWidth(), contentStream, bold ? BOLD_FONT : REGULAR_FONT, BODY_FONT_SIZE, LINE_HEIGHT, true);
        cursorY = rectangle.getLowerLeftY();
        return rectangle;
    }

    /**
     * Gibt eine vorgefertigte Liste von Strings (Zeilen) im Bereich aus
     * @param lines Liste von auszugebenen Zeilen
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addLines(List<String> lines) throws IOException {
        return addLinesStyled(lines, false);
    }

    /**
     * Gibt eine vorgefertigte Liste von Strings (Zeilen) im Bereich aus
     * @param lines Liste von auszugebenen Zeilen
     * @param bold Boolean, ob die Warte fett ("bold") dargestellt werden
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addLinesStyled(List<String> lines, boolean bold) throws IOException {
        PDRectangle rectangle = PdfLayout.drawLinesJustified(lines, CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getWidth(), contentStream, bold ? BOLD_FONT : REGULAR_FONT, BODY_FONT_SIZE, LINE_HEIGHT, true);
        cursorY = rectangle.getLowerLeftY();
        return rectangle;
    }

    /**
     * Gibt eine vorgefertigten Text mit einem Bild neben dem Text im Bereich aus.
     *
     * @param lines vorgefertigte Zeilen der Textbox
     * @param textWidth die beschränkte Breite des Textes
     * @param image das Bild / Grafik
     * @param size die allgemeine Größe des Bildes
     * @return ausgebbare Bounding-Box
     */
    public PDRectangle addTextWithImage(List<String> lines, float textWidth, PDImageXObject image, float size) throws IOException {
        float textX = CONTENT_AREA.getLowerLeftX();
        // Text ausgeben
        PDRectangle textRect = PdfLayout.drawLinesJustified(lines, textX, cursorY, textWidth, contentStream, REGULAR_FONT, BODY_FONT_SIZE, LINE_HEIGHT, true);

        // Grafik ausgeben
        PDRectangle imgRect = new PDRectangle(new BoundingBox(CONTENT_AREA.getUpperRightX() - size, textRect.getUpperRightY() - size,
            CONTENT_AREA.getUpperRightX(), textRect.getUpperRightY()));
        if (image != null) {
            PdfLayout.drawImageInRect(document, page, contentStream, image, imgRect);
            PdfLayout.drawRectOutline(contentStream, imgRect);
        }

        // Beide Bounding-Boxen vereinen und Rückgabe
        PDRectangle rectangle = PdfLayout.unionRect(textRect, imgRect);
        cursorY = rectangle.getLowerLeftY();
        return rectangle;
    }

    /**
     * Gibt eine Tabelle mit bestimmten Spalten aus
     * @param columns Spalten der Tabelle; <code>null</code>-Einträge werden übersprungen
     * @return das erzeugte Tabellenlayout
     */
    public TableLayout addTable(TableColumn... columns) throws IOException {
        float margin = CONTENT_AREA.getLowerLeftX();
        // Cell padding and border width used by every table this method creates.
        float cellPaddingX = 5;
        float stroking = 1;

        // Erstelle Tabelle und trage initial Werte ein.
        TableLayout table = new TableLayout(margin, CONTENT_AREA.getUpperRightX(), Color.black, REGULAR_FONT, CAPTION_FONT_SIZE, Color.black, REGULAR_FONT, CAPTION_FONT_SIZE,
            LINE_HEIGHT - 1, Color.white, stroking, Color.white, stroking, cellPaddingX);

        // Spalten der Tabelle hinzufügen.
        for (TableColumn column : columns) {
            if (column != null) {
                table.addColumn(column);
            }
        }

        // Gebe den Spaltenkopf, oder in anderen Worten, die oberste Linie des Grides aus und passe den Cursor entsprechend an.
        PdfLayout.drawTableGrid(contentStream, table, cursorY, LINE_HEIGHT + 3, GRID_GREY);
        cursorY = cursorY - (LINE_HEIGHT + 3);

        return table;
    }

    /**
     * Zeichnet eine Tabellenzeile mit Zellen, die ggf. mehrzeilig sind.
     * Die Methode berechnet notwendige Höhe, führt Seitenumbruchprüfung durch
     * und setzt Trennlinien.
     *
     * @param table Tabellenlayout-Model.
     * @param borderColor Farbe der Rahmenlinien.
     * @param textColor Textfarbe / Stiftfarbe.
     * @param borderWidth Rahmenbreite in Pixel.
     * @param drawTopBorder Ob eine obere Linie gezeichnet wird.
     * @param drawBottomBorder Ob eine untere Linie gezeichnet wird.
     * @param rowBackgroundColor Hintergrundfarbe für die Zeile oder <code>null</code>.
     * @param iconResourcePath Ressourcenpfad eines Icons am Zeilenanfang oder <code>null</code>.
     * @param cellTexts Zelltexte pro Spalte.
     */
    public void drawTableRows(
        TableLayout table,
        Color borderColor,
        Color textColor,
        float borderWidth,
        boolean drawTopBorder,
        boolean drawBottomBorder,
        Color rowBackgroundColor,
        String iconResourcePath,
        String... cellTexts) throws IOException {
        int maxLines = 0;

        //Calculate cellSize required to fully draw all cells in the row
        for (int i = 0; i < cellTexts.length; i++) {
            // Each cell text is measured against the column with the same index, so cellTexts must
            // not have more entries than the table has columns.
            String value = cellTexts[i];
            int lines = (value != null)
                ? PdfLayout.wrapTextPlain(value, table.getColumn(i).getWidth() - table.getCellPadding() * 2, table.getCellFont(), table.getCellFontSize()).size()
                : 0;
            if (lines > maxLines) {
                maxLines = lines;
            }
        }
        float lineHeight = table.getLineHeight();
        // Each row is as tall as its longest wrapped cell plus one padding. With the 14-point line
        // height and 5-point padding from addTable, three lines give 3 * 14 + 5 = 47. If every
        // text is null or wraps to no lines, the row is only the padding high.
        float rowHeight = (maxLines * lineHeight) + table.getCellPadding();

        //Make sure that row is not drawn on two pages
        ensureSpaceFor(rowHeight);

        //Remember the top of the row
        float rowTopY = getCursorY();

        Color strokingColor = borderColor;
        Color nonStrokingColor = textColor;
        contentStream.setStrokingColor(strokingColor);
        contentStream.setNonStrokingColor(nonStrokingColor);
        contentStream.setLineWidth(borderWidth);

        for (int i = 0; i < cellTexts.length; i++) {
            //Draw background colour if required
            if (rowBackgroundColor != null) {
                PdfLayout.drawCellBackground(contentStream, table, cursorY - 1, rowHeight - 1, i, rowBackgroundColor);
                // Stroke, fill and line width are applied again after each background, so text and
                // borders do not depend on the state the background drawing leaves.
                contentStream.setStrokingColor(strokingColor);
                contentStream.setNonStrokingColor(nonStrokingColor);
                contentStream.setLineWidth(borderWidth);
            }

            String text = cellTexts[i];
            // The first baseline sits one font size below the top of the row.
            float initialCursor = cursorY - table.getCellFontSize();

            PdfLayout.drawCellText(contentStream, table, initialCursor, rowHeight, lineHeight, i, nonStrokingColor, table.getCellFont(), table.getCellFontSize(), text);
        }

        //Draw border (top and bottom)
        if (drawTopBorder) {
            contentStream.drawLine(CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getUpperRightX(), cursorY);
        }

        //Move down
        reserveSpace(rowHeight);

        //Draw bottom border line
        if (drawBottomBorder) {
            contentStream.drawLine(CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getUpperRightX(), cursorY);
        }

        if (iconResourcePath != null) {
            float cx = CONTENT_AREA.getLowerLeftX() + 1;
            // Uses the top remembered before moving down, so the 12 x 12 icon sits at the start of
            // the row just drawn.
            float cy = rowTopY - 4;
            PdfLayout.drawImageResource(getDocument(), getPage(), getContentStream(), iconResourcePath, cx, cy, 12, 12);
        }

    }

    /**
     * Zeichnet eine horiztonale Linie.
     */
    public void drawSeparator() throws IOException {
        contentStream.drawLine(CONTENT_AREA.getLowerLeftX(), cursorY, CONTENT_AREA.getUpperRightX(), cursorY);
    }

    /**
     * Überspringt eine Linie (= idt. LINE_HEIGHT)
     *
     * @return Y-Position des neuen Slots
     */
    public float skipLine() throws IOException {
        return reserveSpace(LINE_HEIGHT);
    }

    /**
     * Überspringt eine Hälfte einer Linie (= idt. LINE_HEIGHT/2)
     *
     * @return Y-Position des neuen Slots
     */
    public float skipHalfLine() throws IOException {
        return reserveSpace(PARAGRAPH_GAP);
    }

    // ==================== Helpers ====================
    /**
     * Ermittelt die verfügbare Höhe (vertikal) und bestimmt, ob ein
     * Leerraum zur Verfügung steht oder ein Seitenumbruch notwendig ist.
     * Ist dieser Raum nicht mehr vorhanden, so werden die notwendigen
     * Schritte zum Seitenumbruch durchgeführt
     *
     * @param height Gibt die Platzierungsgröße an
     * @return Y-Position des neuen Slots
     */
    public float reserveSpace(float height) throws IOException {
        // The height is subtracted before the check. When this forces a new page, the cursor stays
        // at the top of the new page (below any header) and the height is not taken again there,
        // so the return value is the Y where the next element starts.
        cursorY -= height;
        if (cursorY < CONTENT_AREA.getLowerLeftY()) {
            newPage();
        }
        return cursorY;
    }

    /**
     * Wie {@link #ensureSpaceFor(float)}, verwendet jedoch die Höhe einer
     * Bounding-Box, um die notwendige Platzierungshöhe zu bestimmen.
     *
     * @param rectangle Bounding-Box, deren Höhe benötigt wird
     */
    public void ensureSpace(PDRectangle rectangle) throws IOException {
        if (cursorY - rectangle.getHeight() < CONTENT_AREA.getLowerLeftY()) {
            newPage();
        }
    }

    public void ensureSpaceForLines(List<String> lines) throws IOException {
        // Assumes every line takes LINE_HEIGHT. An empty list only breaks the page if the cursor
        // is already below the content area.
        if (cursorY - (lines.size() * LINE_HEIGHT) < CONTENT_AREA.getLowerLeftY()) {
            newPage();
        }
    }

    /**
     * Überprüft, ob eine bestimmte Höhe noch zur Verfügung steht.
     * Ist dieser Raum nicht mehr vorhanden, so werden die notwendigen
     * Schritte zum Seitenumbruch durchgeführt.
     * @param height Gibt die Platzierungsgröße an
     */
    public void ensureSpaceFor(float height) throws IOException {
        if (cursorY - height < CONTENT_AREA.getLowerLeftY()) {
            newPage();
        }
    }

    /**
     * Dieses hilfreiche Tool bricht einen Stringschnipsel in logische Zeilen auf
     * @param text string Input
     * @return Liste/List von logischen Zeilen
     */
    public List<String> wrapText(String text) throws IOException {
        return wrapTextToWidth(text, CONTENT_AREA.getWidth());
    }

    /**
     * Dieses hilfreiche Tool bricht einen Stringschnipsel in logische Zeilen auf
     * @param text string Input
     * @param width Begrenzte Breite auf die der String aufgebrochen werden soll
     * @return Liste/List von logischen Zeilen
     */
    public List<String> wrapTextToWidth(String text, float width) throws IOException {
        return PdfLayout.wrapTextPlain(text, width, REGULAR_FONT, BODY_FONT_SIZE);
    }

    /**
     * Schreibt die mitgelieferten Bildschirmfotos, nach Dateigröße sortiert, in den Bericht. <br>
     * Sollte ein Bild zu breit sein, so wird es auf die Breite des Inhaltsbereichs
     * verkleinert. Passt das Bild danach immer noch nicht auf die Seite, so wird es
     * zusätzlich auf die verfügbare Höhe verkleinert.
     *
     * @param screenshotFiles Liste von Screenshot-Dateien.
     */
    public void addScreenshots(File[] screenshotFiles) throws IOException {
        // Arrays.asList writes through to the array, so the sort also reorders the caller's
        // screenshotFiles, smallest file first. A null array throws here.
        List<File> files = Arrays.asList(screenshotFiles);
        files.sort((a,b) -> Long.compare(a.length(), b.length()));
        for (File screenshot : files) {
            PDImageXObject image = PdfLayout.loadImageFile(document, screenshot);
            if (image == null) {
                continue;
            }

            // Pixel dimensions are used directly as points, so a 600-pixel-wide image exceeds the
            // 512-point content width and is scaled down.
            PDRectangle imageRect = new PDRectangle(image.getWidth(), image.getHeight());
            // Passe Bild an auf Breite des Contentbereichs
            if (imageRect.getWidth() > CONTENT_AREA.getWidth()) {
                imageRect = PdfLayout.imageRectForWidth(image, CONTENT_AREA.getWidth());
            }

            // Reserves room for the image plus one line, which the caption step below uses.
            ensureSpaceFor(imageRect.getHeight() + LINE_HEIGHT);
            // After a possible page break the image may still be taller than the free space. With
            // no header this leaves 757 - 55 - 15 = 687 points, and the image is shrunk to that
            // height.
            float availableHeight = getCursorY() - CONTENT_AREA.getLowerLeftY() - LINE_HEIGHT;
            if (imageRect.getHeight() > availableHeight) {
                imageRect = PdfLayout.imageRectForHeight(image, availableHeight);
            }

            // Zeichne das Bild
            float imageLeftX = CONTENT_AREA.getLowerLeftX();
            float imageRightX = imageLeftX + imageRect.getWidth();
            float imageBottomY = getCursorY() - imageRect.getHeight();
            float imageTopY = getCursorY();

            PDRectangle drawnRect = PdfLayout.drawImageInRect(
                document,
                page,
                contentStream,
                image,
                new PDRectangle(new BoundingBox(imageLeftX, imageBottomY, imageRightX, imageTopY)));

            cursorY = drawnRect.getLowerLeftY();

            if (files.size() > 1) {
                skipLine();
                // The caption number is the position in the size-sorted list. Images skipped as
                // unloadable still use up a number, and duplicate File entries share the number of
                // the first one.
                addText("Screenshot: " + (files.indexOf(screenshot)+1));
                // Moves below the caption without a page-break check. The next screenshot's
                // ensureSpaceFor call handles any overflow.
                cursorY -= LINE_HEIGHT;
            }
        }
    }

    /**
     * Schließt den Content-Stream der aktuellen Seite
     */
    public void closeStream() {
        if (contentStream != null) {
            try {
                contentStream.close();
            } catch (IOException ex) {
                LOG.error("Unable to close content stream. Reason: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Fügt jeder Seite eine Fußzeile mit dem Dateinamen und der Seitennummer hinzu.
     *
     * @param fileName Dateiname, der in der Fußzeile ausgegeben wird
     */
    public void addFooters(final String fileName) throws IOException {
        // The current page's stream is closed first because each page gets a second stream here.
        // Call this last, since the writer's own stream is not reopened afterwards.
        closeStream();

        PDPageTree pages = document.getDocumentCatalog().getPages();

        for (int pageIdx = 0; pageIdx < pages.getCount(); pageIdx++) {

            PDPage page = pages.get(pageIdx);

            // Opens in append mode and uncompressed, so the footer is added after the existing
            // page content instead of replacing it.
            PDPageContentStream writer = new PDPageContentStream(document, page, true, false);

            writer.setStrokingColor(Color.black);
            writer.setNonStrokingColor(Color.black);

            // Footer: Dateiname
            float y = CONTENT_AREA.getLowerLeftY() - LINE_HEIGHT;
            // The file name is limited to 512 - 100 = 412 points, so it stays clear of the page
            // number drawn 100 points left of the right edge.
            PdfLayout.drawText("Dateiname: " + fileName, CONTENT_AREA.getLowerLeftX(), y,
                CONTENT_AREA.getWidth() - 100, writer, REGULAR_FONT, SMALL_FONT_SIZE, LINE_HEIGHT - 1);

            // Footer: Seitennummer
            String pageStr = "- " + (pageIdx + 1) + " -";
            PdfLayout.drawLabel(writer, CONTENT_AREA.getUpperRightX() - 100, y,
                Color.black, REGULAR_FONT, SMALL_FONT_SIZE, pageStr);

            writer.close();
        }
    }
}
