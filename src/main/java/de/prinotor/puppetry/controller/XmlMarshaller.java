/*
 * Converts JAXB objects to and from byte arrays for subclasses. marshal builds a JAXBContext from
 * the given class on every call and writes into a byte buffer. unmarshal decodes the bytes with
 * the same charset, parses them through an XMLReader from XmlBinding, unwraps a JAXBElement root
 * and checks the result's type before returning it. Subclasses also inherit a per-instance date
 * formatter for text date fields.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.commons.xml.XmlBinding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base of the card data mappers: JAXB marshalling of the card documents and the date format of
 * their date fields written as text (yyyyMMdd). The documents are ISO-8859-15 encoded and
 * indented; external entities are not resolved when reading. Both directions return null instead
 * of throwing.
 */
public abstract class XmlMarshaller {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlMarshaller.class);

	/**
	 * The same charset is used for writing and reading, so marshal output reads back with
	 * unmarshal.
	 */
	private static final Charset ENCODING = Charset.forName("ISO-8859-15");

	/**
	 * The format of dates held as text in the documents, e.g. a birth date "19800131".
	 */
	protected final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	public byte[] marshal(Object root, Class<?> clazz) {
		try {
			// The context knows only clazz and the types it references, so root must belong to
			// that set.
			Marshaller marshaller = JAXBContext.newInstance(clazz).createMarshaller();
			// Sets both the byte encoding and the encoding named in the written XML declaration.
			marshaller.setProperty(Marshaller.JAXB_ENCODING, ENCODING.name());
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			marshaller.marshal(root, baos);
			return baos.toByteArray();
		} catch (JAXBException e) {
			LOGGER.error("Unable to marshal object. Reason: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns null for null input, for a document that cannot be read and for a document whose
	 * root is not of the given class.
	 */
	public <T> T unmarshal(byte[] data, Class<T> clazz) {
		if (data == null) {
			LOGGER.error("Unable to unmarshal null data.");
			return null;
		}
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(clazz).createUnmarshaller();

			// Parsing goes through this reader instead of the unmarshaller's default parser.
			XMLReader xmlReader = XmlBinding.newXmlReader();

			// Because a character stream is supplied, the bytes are decoded as ISO-8859-15
			// whatever encoding the document itself declares.
			InputSource input = new InputSource(new InputStreamReader(new ByteArrayInputStream(data), ENCODING));
			Object result = unmarshaller.unmarshal(new SAXSource(xmlReader, input));
			// Roots without an XmlRootElement mapping arrive wrapped in a JAXBElement; unwrapping
			// lets the type check see the actual object.
			if (result instanceof JAXBElement) {
				result = ((JAXBElement<?>) result).getValue();
			}
			// A readable document of another type yields null instead of a ClassCastException at
			// the caller.
			if (!clazz.isInstance(result)) {
				LOGGER.error("Unable to unmarshal data. Reason: the document is no {}", clazz.getSimpleName());
				return null;
			}
			return clazz.cast(result);
		} catch (JAXBException | ParserConfigurationException | SAXException e) {
			LOGGER.error("Unable to unmarshal data. Reason: " + e.getMessage(), e);
			return null;
		}
	}
}
