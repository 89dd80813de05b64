/*
 * Checks and unpacks one CETP frame: a fixed header, a 4-byte length, then an XML body that
 * EventCodec turns into the Event this message holds. parse is the only way to build an instance,
 * and every failed check throws CetpProtocolException. @SneakyThrows lets checked exceptions leave
 * parse without being declared.
 */
package de.prinotor.dranovia.cetp.server;

import de.prinotor.dranovia.connector.events.EventDocument;
import de.prinotor.dranovia.events.CetpConstants;
import de.prinotor.dranovia.events.EventCodec;
import de.prinotor.dranovia.events.server.CetpProtocolException;
import de.dranovia.ws.conn.eventservice.v7.Event;

import java.util.Arrays;

import javax.xml.bind.JAXBException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import lombok.SneakyThrows;

public class CetpMessage {
    private final Event event;

    private CetpMessage(Event event) {
        this.event = event;
    }

    @SneakyThrows
    public static CetpMessage parse(byte[] bytes) {
        // The frame must hold at least the header and the 4-byte length field, because both are
        // read below before any body bytes.
        if(bytes.length < CetpConstants.HEADER_LENGTH + 4) {
            throw new CetpProtocolException("Not enough data to build a valid CETP header!");
        }

        // read header
        byte[] header = new byte[CetpConstants.HEADER_LENGTH];
        System.arraycopy(bytes, 0, header, 0, header.length);

        // The header must match CetpConstants.HEADER byte for byte; the message shows the received
        // bytes.
        if(!Arrays.equals(CetpConstants.HEADER, header)) {
            throw new CetpProtocolException(String.format("Received invalid CETP-Header: %s", Arrays.toString(header)));
        }

        byte[] len = new byte[4];
        System.arraycopy(bytes, header.length, len, 0,len.length);
        int length = EventCodec.readLength(len);
        // contentLength counts the bytes after the header and the length field. If the length
        // field says 100, then 99 such bytes fail here; 100 or more pass, and only the first 100
        // are used.
        int contentLength = bytes.length - CetpConstants.HEADER_LENGTH - 4;

        if(contentLength < length) {
            throw new CetpProtocolException(String.format("CETP message is incomplete. Expected %s bytes of content, but only got %s bytes!",
                    length, contentLength));
        }

        // Exactly length bytes are copied, so any bytes past the declared body are dropped.
        byte[] data = new byte[length];
        System.arraycopy(bytes, CetpConstants.HEADER_LENGTH + 4, data, 0, data.length);

        EventDocument receivedDoc;
        try {
            receivedDoc = EventCodec.fromBytes(data);
        }catch (FactoryConfigurationError | JAXBException e) {
            throw new CetpProtocolException(String.format("Received invalid CETP-Body value: %s",
                    new String(data, CetpConstants.CHARSET)), e);
        } catch (XMLStreamException e) {
            throw new CetpProtocolException(String.format("Received invalid CETP-Body value: %s",
                    new String(data, CetpConstants.CHARSET)), e);
        }

        return new CetpMessage(receivedDoc);
    }

    public Event getEvent() {
        return event;
    }
}
