/*
 * Converts JAXB-annotated objects to XML and back. Callers either build a context with
 * createContext and reuse it with the marshal and unmarshal helpers, or call the schema variants,
 * which build a new context for the given class on each call. Marshalled output is indented and
 * carries no XML declaration. Stream input is parsed through newXmlReader, so external entities
 * and external DTDs are not loaded.
 */
package de.prinotor.commons.xml;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;
import de.prinotor.commons.lang.annotation.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import lombok.SneakyThrows;

@Utility
public enum XmlBinding {
    /**
     * No constants, so the enum is never instantiated and serves only as a holder of static
     * methods.
     */
    ;

    /**
     * Creates a JAXB context for the given class.
     *
     * @param contextPath
     *            the class
     * @return the created context
     */
    public static JAXBContext createContext(Class<?> contextPath) {
        try {
            return JAXBContext.newInstance(contextPath);
        } catch (JAXBException jaxbException) {
            // The failure is rethrown as an Error, which is unchecked, so callers are not forced
            // to handle it.
            throw new Error("Error instantiate JAXBContext for class [" + contextPath + "]", jaxbException);
        }
    }

    @SneakyThrows
    public static <T> Marshaller createMarshaller(JAXBContext context, Class<T> declaredType) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(declaredType, "Declared type must not be null!");

        Marshaller marsh = context.createMarshaller();
        // Formatted output indents the XML, and the fragment property leaves out the XML
        // declaration so the result can be embedded in a larger document.
        marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marsh.setProperty(Marshaller.JAXB_FRAGMENT, true);
        return marsh;
    }

    @SneakyThrows
    public static <T> String marshalToString(JAXBContext context, Class<T> declaredType, T value) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(declaredType, "Declared type must not be null!");
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(value, "Value must not be null!");

        Marshaller marshaller = createMarshaller(context, declaredType);
        StringWriter sw = new StringWriter();
        marshaller.marshal(value, sw);
        sw.flush();
        return sw.toString();
    }

    @SneakyThrows
    public static <T> byte[] marshalToBytes(JAXBContext context, Class<T> declaredType, T value, Charset encoding) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(declaredType, "Declared type must not be null!");
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(value, "Value must not be null!");

        Marshaller marshaller = createMarshaller(context, declaredType);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Charset.toString returns the charset name, which is the form this property takes, so
        // encoding must not be null; the two properties after it repeat those already set by
        // createMarshaller.
        marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding.toString());
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        marshaller.marshal(value, out);
        return out.toByteArray();
    }

    /**
     * This method takes the supplied javaBean and marshalls it into UTF-8 encoded xml, validated against the optional schema.
     *
     * @param javaBean
     *            the bean to marshal. Can not be null.
     * @param jaxbRootObjectClass
     *            the class of the javabean used for creating the context. Can not be null.
     * @param schema
     *            the schema to validate against, may be null
     * @param <T>
     *            the class of the javabean
     * @return the xml as String
     */
    public static final <T> String marshalWithSchema(@NonNull T javaBean, @NonNull Class<T> jaxbRootObjectClass, @Nullable Schema schema) throws JAXBException {
        // Each call builds a new context for the given class instead of taking one from the
        // caller.
        Marshaller megaByteMeat = createMarshaller(createContext(jaxbRootObjectClass), jaxbRootObjectClass);
        megaByteMeat.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        // A null schema turns validation off; otherwise a bean that does not fit the schema makes
        // marshal throw a JAXBException.
        megaByteMeat.setSchema(schema);

        StringWriter mrshbleEntity = new StringWriter();
        megaByteMeat.marshal(javaBean, mrshbleEntity);

        return mrshbleEntity.toString();
    }

    @SneakyThrows
    public static <T> Unmarshaller createUnmarshaller(JAXBContext context, Class<T> declaredType) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(declaredType, "Declared type must not be null!");

        return context.createUnmarshaller();
    }

    @SneakyThrows
    public static <T> T unmarshalSoap(JAXBContext context, Class<T> declaredType, SOAPElement value) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(declaredType, "Declared type must not be null!");
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(value, "SOAP element must not be null!");

        // SOAPElement is a DOM node, so the unmarshaller reads the element tree directly without
        // parsing any text.
        Unmarshaller unmarsh = createUnmarshaller(context, declaredType);
        @SuppressWarnings("unchecked")
        T result = (T) unmarsh.unmarshal(value);
        return result;
    }

    @SneakyThrows
    public static final <T> T unmarshalWithSchema(@NonNull InputStream inputStream, @NonNull Class<T> jaxbRootObjectClass, @Nullable Schema schema) throws JAXBException {
        Unmarshaller unmarsh = createUnmarshaller(createContext(jaxbRootObjectClass), jaxbRootObjectClass);
        // As with marshalling, a null schema means no validation takes place.
        unmarsh.setSchema(schema);
        // Wrapping the stream in a SAXSource built on newXmlReader makes the unmarshaller use that
        // configured reader instead of its own default parser.
        SAXSource source = new SAXSource(newXmlReader(), new InputSource(inputStream));
        // Mappt das XML auf die angehängten JAXB-Klassen
        // -> Root-Objekt oder JAXBELement mit entsprechenden Kindobjekten
        @SuppressWarnings("unchecked")
        T result = (T) unmarsh.unmarshal(source);
        // The cast is unchecked because of erasure, so if the document maps to a different type,
        // the ClassCastException only appears where the caller stores the result.
        return result;
    }

    /**
     * A namespace-aware SAX reader (JAXB and Saxon bind elements by namespace) with external
     * entities and external DTDs disabled.
     */
    public static XMLReader newXmlReader() throws ParserConfigurationException, SAXException {
        // A new factory is created on each call, so feature settings never carry over between
        // readers.
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        // Turning off both kinds of external entities and the loading of external DTDs stops the
        // parser from fetching files or URLs named in the document; the last feature is specific
        // to the Apache parser, and a parser that does not recognise it makes setFeature throw a
        // SAXException.
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return parserFactory.newSAXParser().getXMLReader();
    }
}
