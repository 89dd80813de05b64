/*
 * Encodes insurance data with KvkDataEncoder and takes the bytes apart again with BerTlv. It
 * checks the outer template header, the order and ASCII text of each field, and the closing check
 * byte. The names are long and full of umlauts and ß, so the template needs a two-byte length and
 * the character substitution is exercised.
 */
package de.prinotor.puppetry.connector.kvk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.prinotor.puppetry.connector.encoding.BerTlv;
import de.prinotor.puppetry.connector.encoding.BerTlvNode;
import de.prinotor.puppetry.domain.config.card.ehc.InsuranceType;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The KVK data of a configured card, read back with the project's BER-TLV parser.
 */
class KvkDataEncoderTest {

	@Test
	void cardDataDecodeBackFromTheTemplate() throws Exception {
		// One day format parses both dates. The second encoder argument, 31.12.2029, appears in
		// field 8D as "1229": month, then a two-digit year.
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
		VSDMData data = new VSDMData();
		data.setInsuranceName("Gesundheitskasse S\u00fcd-Nord Ost und West");
		data.setInsuranceId("1234567");
		data.setInsuredId("X110411675");
		data.setInsuranceType(InsuranceType.FAMILY_INSURED);
		data.setGivenName("J\u00fcrgen \u00d6zg\u00fcr");
		data.setSurname("Stra\u00dfenm\u00fcller-\u00c4ppelbl\u00fcte von der Gr\u00fcnen Wiese");
		data.setDateOfBirth(day.parse("07.03.1961"));

		byte[] encoded = new KvkDataEncoder(data, day.parse("31.12.2029")).encode();

		BerTlvNode template = BerTlv.parse(encoded);
		// Per BER, the tag byte 60 splits into class 1 (application), the constructed bit, and tag
		// number 0.
		assertEquals("60", template.getTagHex());
		assertEquals(0, template.getTagNumber());
		assertEquals(1, template.getTagClass());
		// more than 127 bytes: the length takes two bytes
		assertEquals(2, template.getLengthLength());
		assertEquals(encoded.length, template.getEncodedLength());

		Map<String, String> fields = new LinkedHashMap<>();
		byte[] rest = template.getValue();
		// Each pass parses the first field of rest. stripHeader must hand back the bytes after
		// that whole field, or the loop would not end.
		while (rest.length > 0) {
			BerTlvNode field = BerTlv.parse(rest);
			// Decoded as US-ASCII, so the expected strings show the substituted characters: ü as
			// '}', Ö as '\', ß as '~' and Ä as '['.
			fields.put(field.getTagHex(), new String(field.getValue(), "US-ASCII"));
			rest = BerTlv.stripHeader(rest, field);
		}
		// LinkedHashMap keeps insertion order, so this string checks the field order as encoded.
		// 8E must be present, though its text is not compared.
		assertEquals("[80, 81, 82, 83, 85, 87, 88, 8D, 8E]", fields.keySet().toString());
		assertEquals("Gesundheitskasse S}d-Nord Ost und West", fields.get("80"));
		assertEquals("1234567", fields.get("81"));
		assertEquals("X110411675", fields.get("82"));
		// FAMILY_INSURED is encoded as the single digit "3".
		assertEquals("3", fields.get("83"));
		assertEquals("J}rgen \\zg}r", fields.get("85"));
		assertEquals("Stra~enm}ller-[ppelbl}te von der Gr}nen Wiese", fields.get("87"));
		// The date of birth is written as ddMMyyyy without separators.
		assertEquals("07031961", fields.get("88"));
		assertEquals("1229", fields.get("8D"));

		// the check sum makes the XOR of all bytes zero
		byte xor = 0;
		for (byte b : encoded) {
			xor ^= b;
		}
		assertEquals(0, xor);
	}
}
