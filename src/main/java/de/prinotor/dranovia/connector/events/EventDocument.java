/*
 * Extends the Event type with helpers that serialize the event to XML through JAXB and test that
 * XML against an XPath expression using Saxon. A JAXBContext for Event is created lazily once and
 * shared by all instances. Each marshal and each XPath check otherwise builds its own objects, so
 * calls share no other state.
 */
package de.prinotor.dranovia.connector.events;

import de.prinotor.commons.xml.XmlBinding;
import de.dranovia.ws.conn.eventservice.v7.Event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import lombok.SneakyThrows;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

public class EventDocument extends Event {

  private static JAXBContext jaxbContext = null;

  private static final JAXBContext getJaxbContext() {

    // Double-checked locking: the outer check skips the lock once the context exists, and the
    // inner one stops two threads that both saw null from creating it twice.
    if (jaxbContext == null) {
      synchronized (EventDocument.class) {
        if (jaxbContext == null) {
          jaxbContext = XmlBinding.createContext(Event.class);
        }
      }
    }

    return jaxbContext;
  }

  /**
   * Checks if given String prefix matches the beginning of this events topic.
   *
   * @param prefix String to check.
   * @return {@code true} if topic starts with the given parameter.
   */
  public final boolean hasTopicPrefix(final String prefix) {

    final String t = getTopic();

    if (t == null) {
      return false;
    }

    // An empty prefix matches any non-null topic; CARD/PIN matches CARD/PIN/VERIFY_STARTED.
    return t.startsWith(prefix);
  }

  public final boolean matchesXPath(final String xPath, final QName qName, final Charset charset) {

    byte[] document;
    try {
      document = toXmlBytes(charset);
    } catch (Exception e) {
      // toXmlBytes passes JAXBException on unchecked
      if (e instanceof JAXBException) {
        throw new RuntimeException(e);
      }
      throw e;
    }

    try {

      Processor proc = new Processor(false);

      XPathCompiler xPathCompiler = proc.newXPathCompiler();
      // The default and the EVT prefix map to the same namespace, so unprefixed and EVT-prefixed
      // element names in the expression select the same elements.
      xPathCompiler.declareNamespace("", "http://ws.dranovia.de/conn/EventService/v7.2");
      xPathCompiler.declareNamespace("EVT", "http://ws.dranovia.de/conn/EventService/v7.2");

      DocumentBuilder builder = proc.newDocumentBuilder();

      XdmNode doc = builder.build(new StreamSource(new ByteArrayInputStream(document)));

      XPathExecutable xPathExec = xPathCompiler.compile(xPath);
      XPathSelector xPathSelector = xPathExec.load();

      xPathSelector.setContextItem(doc);

      // Only whether something is selected counts: any node or atomic value, even false from a
      // boolean expression, gives true, and an empty result gives false.
      XdmItem node = xPathSelector.evaluateSingle();

      return (node == null) ? false : true;
    } catch (SaxonApiException e) {
      throw new RuntimeException(e);
    }
  }

  public final String toXmlString(final Charset encoding) {

    return new String(toXmlBytes(encoding), encoding);
  }

  @SneakyThrows
  public final byte[] toXmlBytes(final Charset encoding) {

    ByteArrayOutputStream output = new ByteArrayOutputStream();

    Marshaller marshaller = getJaxbContext().createMarshaller();

    marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding.toString());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    // Fragment mode leaves out the XML declaration, so the output starts at the root element.
    marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

    marshaller.marshal(this, output);

    return output.toByteArray();
  }
}
