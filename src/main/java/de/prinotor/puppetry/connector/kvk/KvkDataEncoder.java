/*
 * Builds the byte image of a KVK's insured data from a VSDMData and a validity date. Each
 * non-empty field becomes 7-bit text written as tag, BER length and value, the fields are wrapped
 * in the template header, and a one-byte XOR check sum object is appended. encode drives this
 * path, while writeText, toDin66003 and format do the per-field work.
 */
package de.prinotor.puppetry.connector.kvk;

import de.prinotor.puppetry.connector.encoding.BerTlv;
import de.prinotor.puppetry.connector.encoding.ByteArrays;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes the insured's data of a KVK as the card holds them: one BER-TLV template (tag '60') with
 * a data object per field, in the card's order, closed by the check sum (tag '8E'). Texts are in
 * the German 7-bit character set (DIN 66003), where the umlauts and sharp s take the places of
 * brackets, braces, bar and tilde.
 */
public class KvkDataEncoder {

	private static final Logger log = LoggerFactory.getLogger(KvkDataEncoder.class);

	static final int TAG_TEMPLATE = 0x60;
	static final int TAG_INSURANCE_NAME = 0x80;
	static final int TAG_INSURANCE_ID = 0x81;
	static final int TAG_INSURED_ID = 0x82;
	static final int TAG_INSURED_STATUS = 0x83;
	static final int TAG_GIVEN_NAME = 0x85;
	static final int TAG_SURNAME = 0x87;
	static final int TAG_DATE_OF_BIRTH = 0x88;
	static final int TAG_VALIDITY = 0x8D;
	static final int TAG_CHECKSUM = 0x8E;

	private static final String UMLAUTS = "ÄÖÜäöüß§";
	private static final String DIN_66003 = "[\\]{|}~@";

	private final VSDMData data;
	private final Date validity;

	/**
	 * @param data
	 *            the insured's data
	 * @param validity
	 *            the end of the card's validity; written as month and year
	 */
	public KvkDataEncoder(VSDMData data, Date validity) {
		this.data = data;
		this.validity = validity;
	}

	/**
	 * Fields without a value are left out.
	 *
	 * @return the template with all data objects and the check sum
	 */
	public byte[] encode() {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		writeText(content, TAG_INSURANCE_NAME, data.getInsuranceName());
		writeText(content, TAG_INSURANCE_ID, data.getInsuranceId());
		writeText(content, TAG_INSURED_ID, data.getInsuredId());
		writeText(content, TAG_INSURED_STATUS, data.getInsuranceType() != null ? data.getInsuranceType().getId() : null);
		writeText(content, TAG_GIVEN_NAME, data.getGivenName());
		writeText(content, TAG_SURNAME, data.getSurname());
		writeText(content, TAG_DATE_OF_BIRTH, format("ddMMyyyy", data.getDateOfBirth()));
		writeText(content, TAG_VALIDITY, format("MMyy", validity));

		// the check sum object is counted in the template's length
		byte[] fields = content.toByteArray();
		// The length is fields.length + 3 for the check sum object's tag, length byte and value,
		// all inside the template; 20 bytes of fields, for example, give a template length of 23.
		// The value byte is appended only after the XOR below.
		byte[] head = ByteArrays.concat(new byte[] { (byte) TAG_TEMPLATE }, BerTlv.encodeLength(fields.length + 3), fields,
				new byte[] { (byte) TAG_CHECKSUM, 1 });

		// the check sum is the XOR of every byte before it, so the XOR of the whole data is zero
		byte checksum = 0;
		for (byte b : head) {
			checksum ^= b;
		}
		byte[] encoded = ByteArrays.concat(head, new byte[] { checksum });
		log.debug("KVK data of {} encoded in {} bytes", data.getInsuredId(), encoded.length);
		return encoded;
	}

	private static String format(String pattern, Date date) {
		// A new SimpleDateFormat is made on each call because the class keeps mutable state. It
		// uses the JVM default time zone; ddMMyyyy gives eight digits, and MMyy gives four, month
		// then two-digit year.
		return date != null ? new SimpleDateFormat(pattern).format(date) : null;
	}

	private static void writeText(ByteArrayOutputStream out, int tag, String value) {
		// Null and empty values write nothing, not even the tag, so the field is absent from the
		// template.
		if (value == null || value.isEmpty()) {
			return;
		}
		byte[] text = toDin66003(value);
		out.write(tag);
		out.writeBytes(BerTlv.encodeLength(text.length));
		out.writeBytes(text);
	}

	/**
	 * Characters the 7-bit set does not hold become '?'.
	 */
	static byte[] toDin66003(String value) {
		byte[] text = new byte[value.length()];
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			int umlaut = UMLAUTS.indexOf(c);
			if (umlaut >= 0) {
				// Position i in UMLAUTS maps to position i in DIN_66003, so 'Ä' at index 0 becomes
				// '['.
				text[i] = (byte) DIN_66003.charAt(umlaut);
			} else if (c >= 0x20 && c < 0x7F && DIN_66003.indexOf(c) < 0) {
				text[i] = (byte) c;
			} else {
				text[i] = '?';
			}
		}
		return text;
	}
}
