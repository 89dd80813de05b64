/*
 * Decodes the tag and length header of one BER-TLV object and encodes lengths. parseHeader reads
 * the tag class, primitive flag, tag number and length field. getTotalLength sums the header
 * sizes, parse also copies the object's bytes and value into a BerTlvNode, and stripHeader skips
 * past such a node. lengthFieldSize, readUnsigned and encodeLength cover the length forms 00-7F,
 * 81 xx and 82 xx xx.
 */
package de.prinotor.puppetry.connector.encoding;

import org.bouncycastle.util.encoders.Hex;

/**
 * Parst BER-TLV-Daten und berechnet die Länge von BER-Length Werten
 */
public enum BerTlv {
    ;
    private final static int LENGTH_LIMIT_EXTENDED = 65544;
    private final static int LENGTH_LIMIT = 65536;

	/**
     *
     * @param input
     *            TLV data
     * @return Length (Length of Length + Length of Tag + Content Value)
     */
    public static int getTotalLength(byte[] input) {
        // Only the header is read, so for 5F 20 03 followed by any further data the result is 2 +
        // 1 + 3 = 6.
        BerTlvNode header = parseHeader(input);

        return header.getTagLength() + header.getLengthLength() + header.getValueLength();

    }

    public static BerTlvNode parse(byte[] input) {
        BerTlvNode header = parseHeader(input);

        int tagClass = header.getTagClass();
        boolean primitive = header.isPrimitive();
        int tagLength = header.getTagLength();
        int tagNumber = header.getTagNumber();
        String tagHex = header.getTagHex();

        int lengthLength = header.getLengthLength();
        int valueLength = header.getValueLength();

        // encoded covers exactly this object and value starts after the tag and length field, so
        // any trailing input is dropped from both.
        byte[] encoded = ByteArrays.copyPrefix(input, tagLength + lengthLength + valueLength);
        byte[] value = ByteArrays.copyRange(input, tagLength + lengthLength, valueLength);

        return new BerTlvNode(encoded, tagLength, lengthLength, valueLength, tagHex, tagNumber, tagClass, primitive, value);
    }

    /**
     * The node returned here keeps the whole input as encoded and has no value; the callers in
     * this class read only its size and tag fields.
     */
    private static BerTlvNode parseHeader(byte[] input) {


        int tagClass = (input[0] & 0xC0) >>> 6;
        boolean primitive = (input[0] & 0x20) != 0x20;

        int tagNumber, tagLength;
        String tagHex;

        // If the low five bits are below 0x1F they hold the tag number directly; all five bits set
        // means more tag bytes follow.
        if ((input[0] & 0x1F) != 0x1F) {

            tagNumber = input[0] & 0x1F;
            tagLength = 1;

            tagHex = Hex.toHexString(new byte[] { input[0] });
        } else {

            // handle multi-byte tags here

            tagLength = 2;
            // determine the tag length
            while ((input[tagLength - 1] & 0x80) != 0) {
                // A tag byte with bit 8 set is followed by another tag byte. In 9F 81 02 the byte
                // 81 continues the tag and 02 ends it, so tagLength is 3.
                tagLength++;
            }

            tagHex = Hex.toHexString(ByteArrays.copyPrefix(input, tagLength));

            tagNumber = 0;
            for (int i = 1; i < tagLength; i++) {

                // The later tag bytes form a base-128 number, high part first: 9F 81 02 gives
                // 1*128 + 2 = 130.
                int multiplicator = 1 << (7 * (tagLength - i - 1));
                tagNumber += (input[i] & 0x7F) * multiplicator;
            }
        }

        int lengthLength;
        int valueLength;

        // determination of length of value

        if ((input[tagLength] & 0x80) != 0x80) {
            // then lentgh is just one byte
            valueLength = input[tagLength];
            lengthLength = 1;
        } else {
            // In the long form the low seven bits count the length bytes that follow, and the
            // added 1 counts the prefix byte itself. 0x82 is the signed byte -126, and -125 & 0x7F
            // = 3; the next two bytes are then read big-endian.
            lengthLength = (1 + input[tagLength]) & 0x7f;

            valueLength = bytesToInt(ByteArrays.copyRange(input, tagLength + 1, lengthLength - 1));
        }

        return new BerTlvNode(input, tagLength, lengthLength, valueLength, tagHex, tagNumber, tagClass, primitive, null);
    }

    /**
     * Given a node from parse, this returns the bytes that follow that TLV object, such as a
     * following sibling.
     */
    public static byte[] stripHeader(byte[] input, BerTlvNode header) {
        return ByteArrays.copyRange(input, header.getEncodedLength(), input.length - header.getEncodedLength());
    }

    public static int bytesToInt(byte[] bits) {
        if (bits == null || bits.length == 0)
            throw new IllegalArgumentException("Parameter 'data' cannot be null or empty.");

        int res = 0;
        for (int i = 0; i < bits.length; i++) {
            res |= (bits[i] & 0xff) << ((bits.length - 1 - i) * 8);
        }
        return res;
    }

    /**
     * @param in
     *            Message buffer
     * @param offset
     *            Start offset
     * @param lenLen
     *            Length of value Le field
     * @return Length as value of the Le-part
     */
    public static int readUnsigned(byte[] in, int offset, int lenLen) {
        // lenLen is the size reported by lengthFieldSize. 1 means the byte itself is the length, 2
        // means 81 plus one byte, and 3 means 82 plus two bytes. Any other size yields -1.
        switch (lenLen) {
        case 1:
            return in[offset] & 0xff;
        case 2:
            return in[offset + 1] & 0xff;
        case 3:
            return ((in[offset + 1] & 0xff) * 256) + (in[offset + 2] & 0xff);
        default:
            return -1;
        }

    }

    /**
     * @param in
     *            The value field buffer
     * @param offset
     *            Starting offset
     * @return Size of Le field
     */
    public static int lengthFieldSize(byte[] in, int offset) {
        if (offset >= in.length) {
            return -1;
        } else {
            switch (in[offset] & 0xff) {
            case 0x81:
                return 2;
            case 0x82:
                return 3;
            default:
                return 1;
            }
        }
    }

    /**
     * @param length
     *            Length of value field part
     * @return The value field encoding, if necessary
     */
    public static byte[] encodeLength(int length) {

        byte[] data = null;
        // Each value gets the shortest definite form: 100 becomes 64, 200 becomes 81 C8, and 300
        // becomes 82 01 2C.
        if (length < 128) {
            data = new byte[1];
            data[0] = (byte) length;
        } else if (length < 256) {
            data = new byte[2];
            data[0] = (byte) 0x81;
            data[1] = (byte) length;
        } else if (length < 65536) {
            data = new byte[3];
            data[0] = (byte) 0x82;
            data[1] = (byte) ((length & 0xFF00) >> 8);
            data[2] = (byte) (length & 0xFF);
        } else {
            // longer lengths are not supported
            throw new IllegalArgumentException("Le too big");
        }
        return data;
    }

}
