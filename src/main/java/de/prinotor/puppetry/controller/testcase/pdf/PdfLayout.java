/*
 * Provides static helpers that lay out text and images on PDFBox page content streams. Text is
 * broken into lines by wrapText or wrapTextPlain, both measured through textWidth and
 * fittingLength. wrapText also handles bullets and adds indentation prefixes. The drawText and
 * drawLines variants all route to drawLinesLayout, which draws line by line; a trailing newline on
 * a line marks a hard break that is never justified. Image helpers load bytes into a
 * PDImageXObject and scale them into a box, and the table helpers place cell text, backgrounds and
 * grid lines from a TableLayout. Several draw methods leave colours, font, character spacing or
 * line width set on the stream after they return.
 */
package de.prinotor.puppetry.controller.testcase.pdf;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

/**
 * Having no constants, the enum cannot be instantiated and serves only as a holder for static
 * methods.
 */
public enum PdfLayout {;

    private static final Logger log = LoggerFactory.getLogger(PdfLayout.class);

    private static final String TAB = "\t";
    private static final String SPACE = " ";

    /**
     * Takes a string with the content, calculates line breaks according to the width and inserts line breaks to force the width.
     * Lines starting with a bullet ("-", "+" or "*") are indented.
     */
    public static List<String> wrapText(String t, float maxWidth, PDFont font, float fontSize) {

        List<String> l = new ArrayList<>();

        String buffer = "";
        // A null text yields no words, so the result is a single empty line. An underscore escaped
        // by a backslash loses the backslash. Splitting on single spaces keeps a run of spaces as
        // empty words, and that is how leading indentation gets counted.
        String[] words = t == null ? new String[]{} : t.replaceAll("\\\\_", "_").split(SPACE);
        // bl counts the empty words seen while the line buffer is still empty, that is, the
        // leading spaces before a possible bullet. multiplikator (0 to 3) is the indent depth,
        // written as that many leading spaces on every emitted line. w is the width left for text
        // after the indent.
        int bl = 0;
        int multiplikator = 0;
        float w = maxWidth;
        for(String word: words) {
            if(buffer.isEmpty()) {
                // A bullet word at line start takes its depth from the leading spaces: none gives
                // 1, one to four give 2, five to eleven give 3, and twelve or more are not treated
                // as a bullet. Example: two spaces before "-" give depth 2, so w shrinks by 2 ×
                // fontSize plus the width of "- ".
                if (bl < 12 && isBullet(word)) {
                    if(bl > 4) {
                        multiplikator = 3;
                    } else if (bl > 0) {
                        multiplikator = 2;
                    } else {
                        multiplikator = 1;
                    }
                    w = maxWidth - multiplikator * fontSize - textWidth("- ", font, fontSize);
                }
            } else {
                // Restores the space that split removed; for an empty word this keeps a run of
                // spaces inside a line.
                buffer += SPACE;
            }
            // Each newline inside the word ends the current line. If the buffer plus the text
            // before the newline is too wide, the buffer goes out first and that text is cut into
            // fitting chunks. The last piece keeps a trailing newline so that drawing treats it as
            // a hard break.
            while(word.contains("\n")) {
                String part = word.substring(0, word.indexOf("\n"));
                if(textWidth(buffer + part, font, fontSize) > w) {
                    addIndentedLine(l, buffer, multiplikator);
                    int fitting = fittingLength(part, w, font, fontSize);
                    while(fitting < part.length()) {
                        String chunk = part.substring(0, fitting);
                        part = part.substring(fitting);
                        addIndentedLine(l, chunk, multiplikator);
                        fitting = fittingLength(part, w, font, fontSize);
                    }
                    addIndentedLine(l, part + "\n", multiplikator);
                } else {
                    addIndentedLine(l, buffer + part + "\n", multiplikator);
                }
                // After a hard break the indentation resets; if the text after the newline is
                // exactly a bullet, it starts at depth 1 with two font sizes of width reserved.
                buffer = "";
                word = word.substring(word.indexOf("\n") + 1);
                w = maxWidth;
                bl = 0;
                multiplikator = 0;
                if (isBullet(word)) {
                    multiplikator = 1;
                    bl++;
                    w = maxWidth - multiplikator * fontSize * 2;
                }
            }
            // When the word does not fit, the pending buffer goes out as its own line and an
            // over-long word is cut into chunks of fittingLength characters; the remainder starts
            // the new buffer. multiplikator is kept, so soft-wrapped continuation lines keep the
            // bullet's indent.
            if (textWidth(buffer + word, font, fontSize) > w) {
                addIndentedLine(l, buffer, multiplikator);
                int fitting = fittingLength(word, w, font, fontSize);
                while(fitting < word.length()) {
                    buffer = word.substring(0, fitting);
                    word = word.substring(fitting);
                    addIndentedLine(l, buffer, multiplikator);
                    fitting = fittingLength(word, w, font, fontSize);
                }
                buffer = word;
            } else {
                buffer += word;
                // A buffer that is still empty means the word was empty and this line has no text
                // yet, so the word counts as one more leading space for bullet detection.
                if(buffer.isEmpty()) {
                    bl += word.isEmpty() ? 1 : 0;
                }
            }
        }

        // The last buffer is always emitted, so the list always holds at least one line, which may
        // be empty.
        addIndentedLine(l, buffer, multiplikator);
        return l;
    }

    /**
     * Only a standalone "-", "+" or "*" word counts as a bullet; "-item" does not.
     */
    private static boolean isBullet(String word) {
        return word.equals("-") || word.equals("+") || word.equals("*");
    }

    /**
     * Prefixes multiplikator spaces (0 to 3, bounded by the length of indent); drawLinesLayout
     * later reads this count back as the bullet depth. Example: depth 2 turns "- b" into "  - b".
     */
    private static void addIndentedLine(List<String> l, String buffer, int multiplikator) {
        String indent = "   ";
        l.add(indent.substring(3 - multiplikator) + buffer);
    }

    /**
     * Takes a string with the content, calculates line breaks according to the width and inserts line breaks to force the width.
     */
    public static List<String> wrapTextPlain(String t, float w, PDFont font, float fontSize) {
        List<String> l = new ArrayList<>();
        String buffer = "";
        // Wraps the same way as wrapText, without bullet handling or underscore unescaping; each
        // newline forces a break, and the line before it keeps a trailing newline as a hard-break
        // marker.
        String[] words = t == null ? new String[]{} : t.split(SPACE);
        for(String word: words) {
            if(!buffer.isEmpty()) {
                buffer += SPACE;
            }
            while(word.contains("\n")) {
                String part = word.substring(0, word.indexOf("\n"));
                if(textWidth(buffer + part, font, fontSize) > w) {
                    l.add(buffer);
                    int fitting = fittingLength(part, w, font, fontSize);
                    while(fitting < part.length()) {
                        String chunk = part.substring(0, fitting);
                        part = part.substring(fitting);
                        l.add(chunk);
                        fitting = fittingLength(part, w, font,fontSize);
                    }
                    l.add(part + "\n");
                } else {
                    l.add(buffer + part + "\n");
                }
                word = word.substring(word.indexOf("\n") + 1);
                buffer = "";
            }
            if (textWidth(buffer + word, font, fontSize) > w) {
                l.add(buffer);
                int fitting = fittingLength(word, w, font, fontSize);
                while(fitting < word.length()) {
                    buffer = word.substring(0, fitting);
                    word = word.substring(fitting);
                    l.add(buffer);
                    fitting = fittingLength(word, w, font,fontSize);
                }
                buffer = word;
            } else {
                buffer += word;
            }
        }

        // The pending buffer is always added, so a null or empty text yields one empty line.
        l.add(buffer);
        return l;
    }

    /** get the text-width of a string */
    @SneakyThrows
    private static int textWidth(String text, PDFont font, float fontSize) {
        try {
            // getStringWidth returns units of 1/1000 of the font size, so 5000 units at 10 pt give
            // 50 points, and the cast truncates that to whole points. Tabs are measured as spaces,
            // matching what sanitizeText draws.
            return (int)(fontSize * font.getStringWidth(text.replaceAll(TAB, SPACE)) / 1000);
        } catch (IllegalArgumentException e) {
            log.info("Ungültige zeichen in Text '{}'", text);
            throw e;
        }
    }

    private static int fittingLength(String text, float w, PDFont font, float fontSize) {
        // Grows the prefix one character at a time and returns the length of the longest prefix
        // that still fits w. Example: if "abcd" is the first prefix wider than w, 3 is returned.
        // The full string is never measured, so if no shorter prefix overflows, its full length is
        // returned and the word stays whole.
        for(int i = 1; i < text.length(); i++) {
            if(textWidth(text.substring(0, i), font, fontSize) > w) {
                return i - 1;
            }
        }
        return text.length();
    }

    /**
     * Zeichnet ein rechteckiges Feld in der gewählten Farbe.
     */
    @SneakyThrows
    public static void fillRect(float startX, float endY, float width, float height, Color color, PDPageContentStream cs) {
        // endY is the top edge and the rectangle extends height downward; both colours stay set on
        // the stream afterwards.
        cs.setStrokingColor(color);
        cs.setNonStrokingColor(color);
        cs.fillRect(startX, endY - height, width, height);
    }

    /**
     * Formatiert und führt mit Zeilenumbrüchen versehenen Text an der gewählten Stelle ein.
     */
    public static PDRectangle drawText(String text, float startX, float startY, float width, PDPageContentStream cs, PDFont font, float size, float lineHeight) {
        // Wraps with wrapTextPlain and draws the lines unjustified, without bullet indentation.
        return drawLines(wrapTextPlain(text, width, font, size), startX, startY, width, cs, font, size, lineHeight);
    }

    public static PDRectangle drawTextJustified(String text, float startX, float startY, float width, PDPageContentStream cs, PDFont font, float size, float lineHeight, boolean justified) {
        // Uses plain wrapping; when justified is set, each soft-wrapped line except the last is
        // spread over the full width.
        return drawLinesJustified(wrapTextPlain(text, width, font, size), startX, startY, width, cs, font, size, lineHeight, justified);
    }

    public static PDRectangle drawLines(List<String> lines, float startX, float startY, float width, PDPageContentStream cs, PDFont font, float size, float lineHeight) {
        return drawLinesJustified(lines, startX, startY, width, cs, font, size, lineHeight, false);
    }

    public static PDRectangle drawWrappedText(String text, float startX, float startY, float width, PDPageContentStream cs, PDFont font, float size, float lineHeight, boolean justified) {
        // The only entry point with bullet support: wrapText encodes the depth as leading spaces,
        // and drawLinesLayout turns them back into indentation and dash markers.
        return drawLinesLayout(wrapText(text, width, font, size), startX, startY, width, cs, font, size, lineHeight, justified, true);
    }

    public static PDRectangle drawLinesJustified(List<String> lines, float startX, float startY, float width, PDPageContentStream cs,
                                                 PDFont font, float size, float lineHeight, boolean justified) {
        return drawLinesLayout(lines, startX, startY, width, cs, font, size, lineHeight, justified, false);
    }

    @SneakyThrows
    public static PDRectangle drawLinesLayout(List<String> lines, float startX, float startY, float width, PDPageContentStream cs,
                                              PDFont font, float size, float lineHeight, boolean justified, boolean bulletSupport) {
        // Tc sets the character spacing, which is added after every glyph.
        final String JUSTIFY = "%f Tc%n";
        // t is the offset of the current baseline below startY, and w is the widest drawn line
        // including its spacing.
        float t = 0f, w = 0f;
        float effectiveStartX = startX;
        for(int i=0;i < lines.size();i++) {
            String l = lines.get(i);
            float wordSpacing = 0f;
            boolean linebreak = false;
            // A trailing newline marks a hard break; it is stripped and exempts the line from
            // justification.
            if(l.endsWith("\n")) {
                l = l.substring(0, l.lastIndexOf("\n"));
                linebreak = true;
            }
            String t2 = l.trim();
            // bp is the count of leading whitespace characters, which is the depth prefix added by
            // wrapText; it is 0 for an empty line because indexOf of an empty string returns 0.
            int bp = l.indexOf(t2);
            boolean bullet = false;
            float localWidth;
            // At depth 1 or 2 with a bullet character, the text is shifted right by (bp+1) font
            // sizes, the bullet character is dropped and a dash marker is drawn in front of it.
            // Example: bp 2 at size 10 indents by 30 points.
            if(bulletSupport && (t2.startsWith("-") || t2.startsWith("*") || t2.startsWith("+")) && bp > 0 && bp < 3) {
                localWidth = width - (bp+1) * size;
                effectiveStartX = startX + (bp+1) * size;
                bullet = true;
                l = t2.substring(1).trim();
            } else if(bulletSupport && bp > 0 && bp < 3) {
                effectiveStartX = startX + (bp+1) * size;
                localWidth = width - (bp+1) * size;
                l = l.substring(bp);
            } else {
                localWidth = width;
                effectiveStartX = startX;
            }
            // Justification spreads the free width over the gaps between characters. Example: 200
            // points available, 180 used and 21 characters give 1 point of spacing per character.
            if(justified && i < lines.size() - 1 && !linebreak && l.length() > 1) {
                float sl = size * font.getStringWidth(sanitizeText(l)) / 1000;
                float dl = localWidth - sl;
                if(dl > 0) wordSpacing = dl / (l.length() - 1);
            }
            // Written for every line, as 0 when the line is not justified, so spacing from a
            // previous line does not carry over. The comma replacement keeps the number valid when
            // the default locale formats decimals with a comma.
            cs.appendRawCommands(String.format(JUSTIFY, wordSpacing).replace(',', '.'));

            // Bullet-Symbol
            drawBulletMarker(startY, cs, font, size, bulletSupport, t, effectiveStartX, bullet, bp);

            // Quotes and tabs are replaced before drawing; the justification width above was
            // measured on the same sanitized text.
            l = sanitizeText(l);
            cs.beginText();
            cs.setFont(font, size);
            // Each line is its own text object placed absolutely at startY - t, so the line
            // spacing comes only from lineHeight.
            cs.moveTextPositionByAmount(effectiveStartX, startY - t);
            cs.drawString(l);
            cs.endText();
            // Adds the Tc spacing applied after each character, so the box also covers justified
            // lines.
            float lw = font.getStringWidth(l) * size / 1000;
            lw += wordSpacing * l.length();
            if(lw > w) w = lw;
            t += lineHeight;
        }
        // The box is shifted up by the font bounding box height at this size so that it covers
        // glyphs above the first baseline. Example: three lines at lineHeight 12 from startY 700,
        // with a 10-point box height, span y 674 to 710. Its left edge is the x used for the last
        // line.
        float encloseYStart = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * size;
        return new PDRectangle(new BoundingBox(effectiveStartX, startY - t + encloseYStart, effectiveStartX + w, startY + encloseYStart));
    }

    private static String sanitizeText(String l) {
        // Replaces the typographic quotes „ and “ with ASCII double quotes and tabs with spaces.
        return l.replace('„', '"').replace('“','"').replace(TAB, SPACE);
    }

    @SneakyThrows
    private static void drawBulletMarker(float startY, PDPageContentStream cs, PDFont font, float size, boolean bulletSupport, float t, float effectiveStartX, boolean bullet, int bp) {
        // Draws the marker on the same baseline, one "- " width left of the indented text; every
        // depth uses the same dash, whatever bullet character the source had.
        if(bulletSupport && bullet) {
            cs.beginText();
            cs.setFont(font, size);
            cs.moveTextPositionByAmount(effectiveStartX - textWidth("- ", font, size), startY - t);
            String bulletChar;
            switch(bp) {
                case 1:
                    bulletChar = "-";
                    break;
                case 2:
                    bulletChar = "-";
                    break;
                case 3:
                    bulletChar = "-";
                    break;
                default:
                    bulletChar = "-";
            }
            cs.drawString(bulletChar);
            cs.endText();
        }
    }

    /** Zeichnet ein Image unterhalb von (startX, stopY) in der Größe max {@code width} x {@code height}. */
    public static PDRectangle drawImageResource(PDDocument doc, PDPage page, PDPageContentStream cs, String imageResource, float startX, float stopY, float width, float height) {
        // The returned box is the full requested area below stopY, independent of the image's
        // scaled size, and it is also returned when an IOException was logged.
        PDRectangle actualRect = new PDRectangle(new BoundingBox(startX, stopY - height, startX + width, stopY));
        // The name is resolved relative to this class's package unless it starts with a slash.
        try(InputStream imageContentStream = PdfLayout.class.getResourceAsStream(imageResource)) {
            drawImageStream(doc, page, cs, imageContentStream, startX, stopY, width, height);
        } catch (IOException e) {
            log.warn("Unable to resolve image {}", imageResource, e);
        }
        return actualRect;
    }

    /** Zeichnet ein Image unterhalb von (startX, stopY) in der Größe max {@code width} x {@code height}. */
    public static PDRectangle drawImageFile(PDDocument doc, PDPage page, PDPageContentStream cs, File imageFile, float startX, float stopY, float width, float height) {
        PDRectangle actualRect = new PDRectangle(new BoundingBox(startX, stopY - height, startX + width, stopY));
        try(InputStream inputStream = new FileInputStream(imageFile)) {
            drawImageStream(doc, page, cs, inputStream, startX, stopY, width, height);
        } catch (IOException e) {
            // Errors are only logged, and the caller still receives the requested box.
            log.error("Unable to add content " + imageFile.getAbsolutePath() + "to report. Reason : " + e.getMessage(), e);
        }
        return actualRect;
    }

    /** Zeichnet ein Image unterhalb von (startX, stopY) in der Größe max {@code width} x {@code height}. */
    public static PDRectangle drawImageStream(PDDocument doc, PDPage p, PDPageContentStream cs, InputStream inputStream,
                                              float startX, float stopY, float width, float height) {
        PDRectangle actualRect = new PDRectangle(new BoundingBox(startX, stopY - height, startX + width, stopY));
        try {
            // loadImage logs failures and yields null, in which case nothing is drawn.
            PDImageXObject ximage = loadImage(doc, inputStream);
            if (ximage == null) {
                return actualRect;
            }
            float wl = width / ximage.getWidth();
            float hl = height / ximage.getHeight();
            // A uniform scale that fits both limits keeps the aspect ratio, and the image is
            // anchored at the top-left of the box. Example: a 400×200 image in a 100×100 box gets
            // zoom 0.25 and is drawn 100×50, from stopY-50 up to stopY.
            float zoom = Math.min(wl, hl);
            float w = ximage.getWidth() * zoom;
            float h = ximage.getHeight() * zoom;
            cs.drawXObject(ximage, startX, stopY - h, w, h);
        } catch (IOException e) {
            log.error("Unable to render image into report. Reason : " + e.getMessage(), e);
        }
        return actualRect;
    }

    /** Zeichnet ein Image in das Rechteck {@code location}. */
    public static PDRectangle drawImageInRect(PDDocument doc, PDPage page, PDPageContentStream cs, PDImageXObject image, PDRectangle location) {
        try {
            // Stretches the image to the rectangle without keeping its aspect ratio.
            cs.drawXObject(image, location.getLowerLeftX(), location.getLowerLeftY(), location.getWidth(), location.getHeight());
        } catch (IOException e) {
            log.error("Unable to render image into report. Reason : " + e.getMessage(), e);
        }
        return location;
    }

    /** Größe {@code width} x {@code height}. */
    public static PDRectangle fitImageRect(PDImageXObject image, float width, float height) {
        // Uses the same fit-inside scaling as drawImageStream but returns only the size, as a
        // rectangle at the origin. Example: 400×200 into 100×100 gives 100×50.
        float wl = width / image.getWidth();
        float hl = height / image.getHeight();
        float zoom = Math.min(wl, hl);
        float w = image.getWidth() * zoom;
        float h = image.getHeight() * zoom;
        return new PDRectangle(w, h);
    }

    /** Größe {@code width} width, keeping ratio. */
    public static PDRectangle imageRectForWidth(PDImageXObject image, float width) {
        // The height follows the aspect ratio. Example: a 400×200 image at width 100 gets height
        // 50.
        float zoom = width / image.getWidth();
        float h = image.getHeight() * zoom;
        return new PDRectangle(width, h);
    }
    /** Größe {@code height} height, keeping ratio. */
    public static PDRectangle imageRectForHeight(PDImageXObject image, float height) {
        // The width follows the aspect ratio. Example: a 400×200 image at height 50 gets width
        // 100.
        float zoom = height / image.getHeight();
        float w = image.getWidth() * zoom;
        return new PDRectangle(w, height);
    }

    public static PDImageXObject loadImageResource(PDDocument doc, String imageResource) {
        // Looked up through PDPage, so a relative name resolves next to that class rather than
        // this one, and a leading slash resolves from the classpath root. Failures are logged and
        // return null.
        try(InputStream inputStream = PDPage.class.getResourceAsStream(imageResource)) {
            return loadImage(doc, inputStream);
        } catch (IOException e) {
            log.error("Unable to create image from resource " + imageResource + ". Reason: " + e.getMessage(), e);
        }
        return null;
    }

    public static PDImageXObject loadImageFile(PDDocument doc, File imageFile) {
        // Returns null on failure, so callers have to check the result before drawing.
        try(InputStream inputStream = new FileInputStream(imageFile)) {
            return loadImage(doc, inputStream);
        } catch (IOException e) {
            log.error("Unable to create image from file " + imageFile + ". Reason: " + e.getMessage(), e);
        }
        return null;
    }

    public static PDImageXObject loadImage(PDDocument doc, InputStream imageContentStream) {
        try {
            // Reads the whole stream into memory and detects the image format from the bytes; any
            // IOException is logged and turns into a null result.
            return PDImageXObject.createFromByteArray(doc, IOUtils.toByteArray(imageContentStream), null);
        } catch (IOException e) {
            log.error("Unable to create image from input stream. Reason: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Zeichnet ein Label direkt ohne Umformatierung.
     * */
    @SneakyThrows
    public static PDRectangle drawLabel(PDPageContentStream cs, float startX, float startY, Color color, PDFont font, float size, String label) {
        // A null label is drawn as empty text. A null colour, or a null font or non-positive size,
        // leaves the matching stream setting as it is.
        label = label != null ? label : "";
        cs.beginText();
        if (color != null) {
            cs.setStrokingColor(color);
            cs.setNonStrokingColor(color);
        }
        if (font != null && size > 0) {
            cs.setFont(font, size);
        }
        label = sanitizeText(label);
        cs.moveTextPositionByAmount(startX, startY);
        cs.drawString(label);
        cs.endText();
        float labelWidth = font.getStringWidth(label) * size / 1000;
        // The font bounding box height at this size is split one quarter below and three quarters
        // above the baseline. Example: a 1000-unit box at size 12 spans startY-3 to startY+9.
        float encloseYStart = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * size;
        return new PDRectangle(new BoundingBox(startX, startY - encloseYStart / 4, startX + labelWidth, startY + 3 * encloseYStart / 4));
    }

    /**
     * Zeichnet ein Label und direkt dahinter einen Inhalt, beides ohne Umformatierung.
     * */
    @SneakyThrows
    public static PDRectangle drawTwoPartLabel(PDPageContentStream cs, float startX, float startY,
                                               String label, Color c, PDFont font, float size,
                                               String content, Color color, PDFont bodyFont, float bodySize) {
        // Measured before drawing so that the content starts directly after the label on the same
        // baseline.
        float labelWidth = font.getStringWidth(label) * size / 1000;
        drawLabel(cs, startX, startY, c, font, size, label);
        PDRectangle labelBB = drawLabel(cs, startX + labelWidth, startY, color, bodyFont, bodySize, content);
        // The box spans from the label's start to the content's right edge, and from the content's
        // lower edge up to the baseline startY.
        return new PDRectangle(new BoundingBox(startX, labelBB.getLowerLeftY(), labelBB.getUpperRightX(), startY));
    }

    /** Gets the initial x-position of the text in a cell (for a single text line) */
    @SneakyThrows
    public static float cellTextX(TableLayout tableLayout, int i, Alignment align, float pad, PDFont font, float fontSize, String text) {
        float startX, stopX;
        startX = tableLayout.getColumnStartX(i);
        stopX = tableLayout.getColumnStopX(i);
        float xtext;
        // Example for a column from 100 to 200, a text 40 points wide and pad 5: CENTER gives 130,
        // RIGHT gives 155, and any other alignment gives 105. Only the unwrapped text width is
        // used, so the result fits single-line text.
        switch (align) {
            case CENTER:
                xtext = startX + ((stopX - startX) / 2 - font.getStringWidth(text) * fontSize / 2 / 1000);
                break;
            case RIGHT:
                xtext = startX + (stopX - startX - font.getStringWidth(text) * fontSize / 1000 - pad);
                break;
            default:
                xtext = startX + pad;
                break;
        }
        return xtext;
    }

    /**
     * Füllt den Hintergrund einer Tabellenzelle, sofern die Spalte einen Hintergrund hat.
     */
    public static void drawCellBackground(PDPageContentStream cs, TableLayout tableLayout, float startY, float lineHeight, int i, Color c) {
        float startX, width;
        TableColumn tableColumn = tableLayout.getColumn(i);
        // Columns without a background are skipped. The fill is inset 1 point from each column
        // edge, which is where drawCellText draws the dividers.
        if(tableColumn.hasBackground()) {
            startX = tableLayout.getColumnStartX(i) + 1;
            width = tableColumn.getWidth() - 2;
            fillRect(startX, startY, width, lineHeight, c, cs);
        }
    }

    /**
     * Zeicht den Text einer Tabellenzelle. Aligned automatisch an der vertikalen Mitte, allerdings nur für einzeilige
     * Texte.
     */
    @SneakyThrows
    public static void drawCellText(PDPageContentStream cs, TableLayout tableLayout, float startY, float lineHeight, float cellheight, int i, Color color, PDFont font, float fontSize, String text) {
        float stopX;
        stopX = tableLayout.getColumnStopX(i);
        float xtext;
        TableColumn tableColumn = tableLayout.getColumn(i);
        // The horizontal start comes from the column alignment and the table's cell padding,
        // computed for the full text width.
        xtext = cellTextX(tableLayout, i, tableColumn.getAlignment(), tableLayout.getCellPadding(), font, fontSize, text);

        Color gridColor = tableLayout.getGridColor();
        float gridLineWidth = tableLayout.getGridLineWidth();
        // Grid colour and width are applied only when both are set; otherwise the divider uses the
        // stream's current stroke state.
        if (gridColor != null && gridLineWidth > 0) {
            cs.setStrokingColor(gridColor);
            cs.setLineWidth(gridLineWidth);
        }

        // Draws a vertical divider on the column's right edge, down one lineHeight from startY,
        // skipping the last column.
        if(tableLayout.getGridLineWidth() > 0 && i < tableLayout.getColumnCount()-1) cs.drawLine(stopX, startY, stopX, startY - lineHeight);
        // The baseline sits half a font size below startY. The text wraps at the column width
        // minus padding on both sides, with cellheight as the spacing between wrapped lines.
        drawText(text, xtext, startY - fontSize/2, tableColumn.getWidth() - 2 * tableLayout.getCellPadding(), cs, font, fontSize, cellheight);
    }

    /**
     * Zeichnet den Tabellenkopf und die Trennlinie darunter.
     */
    @SneakyThrows
    public static void drawTableGrid(PDPageContentStream cs, TableLayout tableLayout, float startY, float lineHeight, Color c) {
        // Überschrift der Tabelle und Hintergrundfarbe
        if (tableLayout.getHeaderColor() != null && tableLayout.getHeaderFont() != null && tableLayout.getHeaderFontSize() > 0) {
            // The header row is drawn only when the header colour, font and size are all set.
            for (int i = 0; i < tableLayout.getColumnCount(); i++) {
                TableColumn tableColumn = tableLayout.getColumn(i);
                if (c != null) drawCellBackground(cs, tableLayout, startY, lineHeight, i, c);
                // Cell text is drawn in the current fill colour, which the background fill may
                // just have changed to c, so the header colour is set again for each column.
                cs.setNonStrokingColor(tableLayout.getHeaderColor());
                // The header baseline sits one header font size below startY and is lowered
                // another half size inside drawCellText; 14 points separate wrapped header lines.
                drawCellText(cs, tableLayout, startY - tableLayout.getHeaderFontSize(), lineHeight, 14f, i, tableLayout.getHeaderColor(), tableLayout.getHeaderFont(), tableLayout.getHeaderFontSize(), tableColumn.getTitle());
            }
        }

        // Zeileneinteilung
        if (tableLayout.getGridColor() != null && tableLayout.getGridLineWidth() > 0) {
            cs.setStrokingColor(tableLayout.getGridColor());
            cs.setNonStrokingColor(tableLayout.getGridColor());
            cs.setLineWidth(tableLayout.getGridLineWidth());
        }
        // The rule under the header spans the whole table width at startY - lineHeight and is
        // drawn whenever the grid width is positive, even when no header row was drawn.
        if (tableLayout.getGridLineWidth() > 0) {
            cs.drawLine(tableLayout.getStartX(), startY - lineHeight, tableLayout.getStopX(), startY - lineHeight);
        }
    }

    public static PDRectangle unionRect(PDRectangle rectangle, PDRectangle rectangle2) {
        // Builds the smallest box covering both rectangles as a new rectangle.
        float startX = Math.min(rectangle.getLowerLeftX(), rectangle2.getLowerLeftX());
        float stopX = Math.max(rectangle.getUpperRightX(), rectangle2.getUpperRightX());
        float startY = Math.min(rectangle.getLowerLeftY(), rectangle2.getLowerLeftY());
        float stopY = Math.max(rectangle.getUpperRightY(), rectangle2.getUpperRightY());
        return new PDRectangle(new BoundingBox(startX, startY, stopX, stopY));
    }

    @SneakyThrows
    public static PDRectangle drawRectOutline(PDPageContentStream cs, PDRectangle rectangle) {
        // Outlines the rectangle through its corners lower-left, upper-left, upper-right and
        // lower-right with the current stroke settings, and returns the same rectangle so that
        // calls can be chained.
        cs.drawPolygon(new float[] {
                rectangle.getLowerLeftX(),
                rectangle.getLowerLeftX(),
                rectangle.getUpperRightX(),
                rectangle.getUpperRightX()
        }, new float[] {
                rectangle.getLowerLeftY(),
                rectangle.getUpperRightY(),
                rectangle.getUpperRightY(),
                rectangle.getLowerLeftY()
        });
        return rectangle;
    }
}
