package de.prinotor.puppetry.controller.testcase.pdf;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Draws the header of a new page.
 */
@FunctionalInterface
public interface HeaderRenderer {

	/**
	 * @return the area the header takes; the page's content continues below it
	 */
	PDRectangle renderHeader(PDDocument document, PDPage page, PDPageContentStream contentStream) throws IOException;
}
