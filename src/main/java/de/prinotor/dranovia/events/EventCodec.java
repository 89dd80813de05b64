/*
 * Converts CETP events between objects and bytes: outgoing Event objects are marshalled to XML and
 * wrapped in a frame of header, four-byte length and body, while incoming bodies are unmarshalled
 * into EventDocument instances. The length is written in toFrame and read in readLength with the
 * same CetpConstants.BYTE_ORDER, so sender and receiver agree on the layout of the four length
 * bytes. It also provides the URI scheme check used before sending and a topic-prefix test on
 * received events.
 */
package de.prinotor.dranovia.events;

import de.prinotor.commons.lang.annotation.UtilityClass;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.commons.xml.XmlBinding;
import de.prinotor.dranovia.annotation.ProtocolSpec;
import de.prinotor.dranovia.connector.events.EventDocument;
import de.prinotor.dranovia.requirements.RequirementId;
import de.dranovia.ws.conn.eventservice.v7.Event;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@UtilityClass
public enum EventCodec {
    ;

    /**
     * Built once when the enum is loaded and shared by every marshal call.
     */
    private static final JAXBContext eventContext = XmlBinding.createContext(Event.class);

    public static final byte[] toBytes(final EventDocument document){
        return document.toXmlBytes(CetpConstants.CHARSET);
    }

    public static final byte[] marshal(final Event value) {
        return XmlBinding.marshalToBytes(eventContext, Event.class, value, CetpConstants.CHARSET);
    }

    public static final byte[] toFrame(final Event value) {
        // create cetp-body and cetp-length bytes
        final byte[] body   = marshal(value);
        // The length counts only the body bytes, not the header or the length field itself; a
        // 120-byte body yields the four-byte encoding of 120.
        final byte[] length = ByteBuffer.allocate(4).order(CetpConstants.BYTE_ORDER).putInt(body.length).array();
        // wrap them into cetp-header
        final byte[] header = CetpConstants.HEADER;
        // put all bytes into a single buffer and wrap it into byte-array
        final ByteBuffer frame = ByteBuffer.allocate(header.length + length.length + body.length);
        frame.put(header);
        frame.put(length);
        frame.put(body);
        return frame.array();
    }

    public static final int readLength(final byte[] bytes){
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(bytes);
        // Exactly four bytes are required, matching the int written by toFrame; any other size
        // fails the validator.
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(bytes.length == 4);
        return ByteBuffer.wrap(bytes).order(CetpConstants.BYTE_ORDER).getInt();
    }

    public static final EventDocument fromBytes(final byte[] bytes) throws JAXBException, XMLStreamException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        // A new JAXBContext is built on every call, unlike the cached context used for
        // marshalling.
        final JAXBContext context = JAXBContext.newInstance( EventDocument.class );
        Unmarshaller u = context.createUnmarshaller();
        // received events come from the network, so neither DTDs nor external entities are resolved
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return u.unmarshal(
                factory.createXMLStreamReader(bis, CetpConstants.CHARSET.toString()),
                EventDocument.class
        ).getValue();
    }

    @ProtocolSpec(
            requirement = RequirementId.TIP1_A_4608,
            text = "EventTo [...] Syntax: cetp://host:port"
    )
    public static final boolean isCetpUri(final URI uri){
        // Only the scheme is compared, case-sensitively, with "cetp"; a null URI yields false
        // rather than an exception.
        return (uri != null && "cetp".equals(uri.getScheme()));
    }

    public static final boolean hasTopicPrefix(final Event receivedEvent, final String topic){
        // This is a plain string prefix test, so the topic "A/B" also matches an event topic of
        // "A/BC".
        return receivedEvent.getTopic().startsWith(topic);
    }

}
