/*
 * Holds one decoded BER-TLV object as produced by BerTlv: its raw bytes, header sizes, tag fields
 * and value, all set once in the constructor.
 */
package de.prinotor.puppetry.connector.encoding;

import org.bouncycastle.util.encoders.Hex;

public class BerTlvNode {
	/**
	 * For nodes from BerTlv.parse this is exactly the object's bytes. Header-only nodes hold the
	 * whole input buffer instead, so getEncodedLength means something different for the two.
	 */
	protected final byte[] encoded;

	protected final int tagLength;

	protected final int lengthLength;

	protected final int valueLength;

	protected final String tagHex;

	protected final int tagNumber;

	protected final int tagClass;

	protected final boolean primitive;

	/**
	 * Null for the header-only nodes that BerTlv builds internally.
	 */
	protected final byte[] value;

	public BerTlvNode(byte[] encoded, int tagLength, int lengthLength, int valueLength, String tagHex, int tagNumber, int tagClass, boolean primitive, byte[] value) {
		super();
		this.encoded = encoded;
		this.tagLength = tagLength;
		this.lengthLength = lengthLength;
		this.valueLength = valueLength;
		this.tagHex = tagHex;
		this.tagNumber = tagNumber;
		this.tagClass = tagClass;
		this.primitive = primitive;
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	public int getEncodedLength() {
		return encoded.length;
	}

	public int getTagLength() {
		return tagLength;
	}

	public int getLengthLength() {
		return lengthLength;
	}

	public int getValueLength() {
		return valueLength;
	}

	public int getTagNumber() {
		return tagNumber;
	}

	public String getTagHex() {
		// Always upper case, so comparisons against tag strings such as 5F20 don't depend on the
		// case the hex encoder produced.
		return tagHex.toUpperCase();
	}

	public int getTagClass() {
		return tagClass;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("[Tag=").append(getTagHex());
		// Reports the length of the copied value bytes, which equals valueLength for nodes built
		// by BerTlv.parse.
		sb.append(",length=").append(getValue().length);
		sb.append(",value=").append(Hex.toHexString(getValue())).append("]");

		return sb.toString();
	}

}
