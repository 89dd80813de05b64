/*
 * Turns a SAAJ message into text. It writes the message to a byte buffer exactly as writeTo would
 * send it, then decodes the bytes with the charset named by the message's CHARACTER_SET_ENCODING
 * property, or with UTF-8 when that property is unset.
 */
package de.prinotor.commons.xml;

import de.prinotor.commons.lang.annotation.UtilityClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Helpers for SAAJ SOAP messages.
 */
@UtilityClass
public enum SoapMessages {
    ;

    /**
     * Serializes the given message (envelope and, if any, attachments) as it would be sent.
     *
     * @param message the message
     * @return the message as text, in the message's character set (UTF-8 if it names none)
     * @throws IllegalStateException if the message cannot be written
     */
    public static String asString(final SOAPMessage message) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            message.writeTo(out);
            // The property may be unset (null); any non-null value is used through its toString as
            // a charset name.
            final Object encoding = message.getProperty(SOAPMessage.CHARACTER_SET_ENCODING);
            final Charset charset = encoding != null ? Charset.forName(encoding.toString()) : StandardCharsets.UTF_8;
            return new String(out.toByteArray(), charset);
        } catch (final SOAPException | IOException e) {
            // Both checked failures become one unchecked exception that keeps the original as its
            // cause.
            throw new IllegalStateException("Unable to serialize SOAP message: " + e.getMessage(), e);
        }
    }
}
