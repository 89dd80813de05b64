package de.prinotor.puppetry.controller.config;

import de.prinotor.commons.lang.annotation.Marker;
import de.prinotor.puppetry.controller.filter.NamespaceFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <p>
 * Marshals, persists and unmarshals configurations.
 * </p>
 *
 */
@Marker
public enum ConfigXmlIo {
	/**
	 * An enum with no constants serves as a holder for static helpers that can never be
	 * instantiated.
	 */
	;

	private static final Logger log = LoggerFactory.getLogger(ConfigXmlIo.class);

	/**
	 * Unmarshals the given config-class from a file
	 * 
	 * @param configClass
	 *            a JAXB marshallable class
	 * @param file
	 *            the file to unmarshal
	 * @return the reinstantiated &lt;T&gt;
	 * @throws JAXBException
	 *             if the unmarshalling fails
	 */
	public static <T> T unmarshalFile(Class<T> configClass, File file) throws JAXBException {
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(configClass).createUnmarshaller();
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// Secure processing limits what the SAX parser will expand or load while reading the
			// file.
			xmlReader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

			// Parsing goes through NamespaceFilter before it reaches JAXB.
			NamespaceFilter inFilter = new NamespaceFilter("http://testcase.defintion.ehex", true);
			inFilter.setParent(xmlReader);
			InputSource inputSource = new InputSource(new FileInputStream(file));

			return unmarshalSource(configClass, new SAXSource(inFilter, inputSource), unmarshaller);
		} catch (FileNotFoundException | SAXException exp) {
			log.error("Fehler beim parsen", exp);
			throw new JAXBException(exp);
		}
	}

	public static <T> T unmarshalSource(Class<T> configClass, SAXSource source, Unmarshaller unmarshaller)
			throws JAXBException {
		return (T) unmarshaller.unmarshal(source);
	}

	/**
	 * Unmarshals the given config-class from a byte array using the default
	 * charset.
	 * 
	 * @param configClass
	 *            a JAXB marshallable class
	 * @param source
	 *            the data to unmarshal
	 * @return the reinstantiated <tt>&lt;T&gt;</tt>
	 * @throws JAXBException
	 *             if the unmarshalling fails
	 */
	public static <T> T unmarshalBytes(Class<T> configClass, byte[] source) throws JAXBException {
		// The platform default charset decides how the bytes are decoded, so results can differ
		// between machines.
		return unmarshalBytesWithCharset(configClass, source, Charset.defaultCharset());
	}

	/**
	 * Unmarshals the given config-class from a byte array using the given charset
	 * 
	 * @param configClass
	 *            a JAXB marshallable class
	 * @param source
	 *            the data to unmarshal
	 * @return the reinstantiated <tt>&lt;T&gt;</tt>
	 * @throws JAXBException
	 *             if the unmarshalling fails
	 */
	public static <T> T unmarshalBytesWithCharset(Class<T> configClass, byte[] source, Charset charset)
			throws JAXBException {

		// The whole input is first decoded into a String with the given charset. Any encoding
		// declared in the XML itself is therefore not used to decode the bytes.
		return (T) JAXBContext.newInstance(configClass).createUnmarshaller()
				.unmarshal(new StringReader(new String(source, charset)));
	}

	/**
	 * Marshals the given Object to the specified file.
	 * 
	 * @param config
	 *            the object to persist
	 * @param targetFile
	 *            the target file
	 * @throws JAXBException
	 */
	public static <T> void marshalToFile(T config, File targetFile) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(config.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		marshaller.marshal(config, targetFile);
	}

	/**
	 * Marshals the given oject to a byte array
	 * 
	 * @param config
	 *            the object to marshal
	 * @return the resulting XML content
	 * @throws JAXBException
	 */
	public static <T> byte[] marshalToBytes(T config) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(config.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		StringWriter stringWriter = new StringWriter();
		marshaller.marshal(config, stringWriter);
		// getBytes() uses the platform default charset. Reading the result back through
		// unmarshalBytes decodes it with that same default.
		return stringWriter.toString().getBytes();
	}

	/**
	 * Dumps the given configuration with the logger.
	 * 
	 * @param config
	 *            the config to dump
	 */
	public static <T> void dumpConfig(T config) {
		log.debug("dumpConfig()...");
		boolean done = false;

		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(config.getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// output pretty printed
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			log.trace(config.toString());

			done = true;
		} catch (JAXBException exp) {
			log.error("Unable to dump puppetry configuration. Reason: " + exp.getMessage(), exp);
		} finally {
			log.debug("dumpConfig()... Done [success={}]", done);
		}
	}
}
