/*
 * Rewrites selected element texts in a flop-data XML byte array. Each public method parses the
 * bytes into a DOM, changes the text of the matching elements, and serializes the tree back to
 * bytes. Parsing, lookup and serialization go through shared private helpers, so all three entry
 * points match elements the same way and produce output in the same form. No state is kept between
 * calls, and each call builds its own parser, transformer and XPath objects.
 */
package de.prinotor.puppetry.connector.flop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ersetzt Strassennamen, Zeitraeume und Status in Flop-Daten-XML
 */
public enum FlopDataTransformer {
    /**
     * The enum has no constants, so it cannot be instantiated and only holds the static methods.
     */
    ;

    private static final Logger logger = LoggerFactory.getLogger(FlopDataTransformer.class);

    public static final String FLOP_STREET_VALUE = "Flop-Datensatz Strasse";
    private static final String STREET_TAG = "Strasse";
    private static final String END_TAG = "Ende";
    private static final String END_DATE = "20111112";
    private static final String START_TAG = "Beginn";
    private static final String START_DATE = "20111111";
    private static final String STATUS_TAG = "Status";

	/**
	 * Sets every element whose name ends with the street tag to the fixed flop street text. A
	 * document with no such element comes back with only the changes that serializeDocument makes.
	 */
	public static byte[] replaceStreet(final byte[] originalData) {
        final Document document = parseDocument(originalData);

        setElementText(document, STREET_TAG, FLOP_STREET_VALUE);

        final byte[] flopData = serializeDocument(document);

        if (logger.isDebugEnabled()) {
        	logger.debug("New flop PD Flop data: [{}]", new String(flopData));
        }

        return flopData;

    }

	/**
	 * Each setElementText call handles one tag on its own, so a document with only a start or only
	 * an end element gets just that one changed.
	 */
	public static byte[] setPeriod(final byte[] originalData) {
        final Document document = parseDocument(originalData);

        setElementText(document, START_TAG, START_DATE);
        setElementText(document, END_TAG, END_DATE);

        final byte[] flopData = serializeDocument(document);

        if (logger.isDebugEnabled()) {
        	logger.debug("New flop VD Flop data: [{}]", new String(flopData));
        }

        return flopData;
	}

    public static byte[] toggleStatus(final byte[] originalData) {
        final Document document = parseDocument(originalData);

        final String currentStatus = getElementText(document, STATUS_TAG);
        // Toggles between "0" and "1": "0" becomes "1", and any other value, including "1" and
        // null, becomes "0". When no status element exists, getElementText returns null and the
        // following set finds nothing to change.
        final String newStatus = "0".equals(currentStatus) ? "1" : "0";
        setElementText(document, STATUS_TAG, newStatus);

        final byte[] flopData = serializeDocument(document);

        if (logger.isDebugEnabled()) {
            logger.debug("New flop VD Flop data: [{}]", new String(flopData));
        }
        return flopData;
    }

    @SneakyThrows
    private static Document parseDocument(final byte[] originalData) {
        final DocumentBuilderFactory documentBuilderFactory =
                DocumentBuilderFactory.newInstance();
        // Secure processing turns on the parser's processing limits. The factory stays
        // namespace-unaware, so node names keep their prefixes, which is why the lookups below
        // compare by suffix.
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        final DocumentBuilder documentBuilder =
                documentBuilderFactory.newDocumentBuilder();

        return documentBuilder.parse(new ByteArrayInputStream(originalData));
    }

    private static void setElementText(
    		final Document document, final String localName, final String value) {

        // Walks all elements in document order and overwrites every one whose qualified name ends
        // with localName. So "ns:Strasse" and "Strasse" both match, and so does any longer name
        // with the same ending. setTextContent replaces all children of a match with a single text
        // node.
        final NodeList allNodes = document.getElementsByTagName("*");

        for (int i = 0; i < allNodes.getLength(); i++) {
        	logger.trace("Have: {} ({})", allNodes.item(i), allNodes.item(i).getNodeName());

            if (allNodes.item(i).getNodeName().endsWith(localName)) {
            	logger.trace("Value: {}", allNodes.item(i).getTextContent());
                allNodes.item(i).setTextContent(value);
            	logger.trace("Value: {}", allNodes.item(i).getTextContent());
            }
        }
    }

    private static String getElementText(Document document, String localName) {
        final NodeList allNodes = document.getElementsByTagName("*");
        String result = null;
        for (int i = 0; i < allNodes.getLength(); i++) {
            logger.trace("Have: {} ({})", allNodes.item(i), allNodes.item(i).getNodeName());

            // Unlike setElementText, this stops at the first match in document order, and the
            // method returns null if nothing matches.
            if (allNodes.item(i).getNodeName().endsWith(localName)) {
                result =  allNodes.item(i).getTextContent();
            	break;
            }
        }
        return result;
    }

    @SneakyThrows
    private static byte[] serializeDocument(final Document document) {
        // Whitespace-only text nodes are removed first and indentation is off, so the output has
        // no line breaks or spaces between elements. An element whose text was only whitespace
        // ends up empty.
        removeWhitespaceNodes(document);
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        // The written XML declaration names this encoding, and the returned bytes are encoded with
        // it.
        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-15");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final StreamResult transformerResult = new StreamResult(result);
        transformer.transform(new DOMSource(document), transformerResult);
        return result.toByteArray();
    }

    private static void removeWhitespaceNodes(final Document doc)
            throws XPathExpressionException {
        final XPathFactory xpathFactory = XPathFactory.newInstance();
        final XPath xpath = xpathFactory.newXPath();
        final String expression = "//text()[normalize-space(.) = '']";
        final NodeList emptyTextNodes = (NodeList) xpath.compile(expression)
                .evaluate(doc, XPathConstants.NODESET);

        // Remove each empty text node from document.
        for (int i = 0; i < emptyTextNodes.getLength(); i++) {
            final Node emptyTextNode = emptyTextNodes.item(i);
            emptyTextNode.getParentNode().removeChild(emptyTextNode);
        }
    }
}
