/*
 * Constants of the CETP frame layout, shared by the code that writes frames and the code that
 * reads them.
 */
package de.prinotor.dranovia.events;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Wire format of a CETP frame: the HEADER bytes, then the body length as a 4-byte signed int in
 * BYTE_ORDER, then the body, the event XML encoded in CHARSET.
 * <p>
 * The Netty pipeline (CetpChannelInitializer) finds the length field at offset 4 with length 4 in
 * big-endian order, so HEADER_LENGTH must stay 4 and BYTE_ORDER big-endian.
 */
public enum CetpConstants {
    ;

    /**
     * The ASCII characters "CETP".
     */
    public static final byte[] HEADER = {'C', 'E', 'T', 'P'};

    /**
     * Equals HEADER.length. For example, a 100-byte body travels as 4 + 4 + 100 = 108 bytes.
     */
    public static final int HEADER_LENGTH = 4;

    public static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    /**
     * Used both to encode and to decode the XML body.
     */
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
