/*
 * Checks the format rules behind IK, Iccsn and NineDigitCode. IK.isValid accepts only nine digits
 * with valid parts and a matching check digit, and throws on null instead of returning false.
 * Iccsn splits twenty digits into two ten-digit halves. NineDigitCode takes exactly nine digits.
 * Constructors throw IllegalArgumentException on bad input.
 */
package de.prinotor.dranovia.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CodeValidatorsTest {

	@Test
	void ikNeedsValidPartsAndCheckDigit() {
		assertTrue(IK.isValid("101775500"));
		assertEquals("17", new IK("100300968").mapSecondToKind());
		// first part in a gap (23), second part out of range (97), wrong check digit, wrong length
		assertFalse(IK.isValid("231775500"));
		assertFalse(IK.isValid("109775500"));
		// Only the last digit differs from the valid 101775500, so the check digit alone makes
		// this fail.
		assertFalse(IK.isValid("101775501"));
		// Eight digits, one short.
		assertFalse(IK.isValid("10177550"));
		assertThrows(IllegalArgumentException.class, () -> new IK("10", "17", "7550", '1'));
		assertThrows(IllegalArgumentException.class, () -> IK.isValid(null));
	}

	@Test
	void iccsnAndNineDigitCodeMatchTheirPatterns() {
		Iccsn iccsn = new Iccsn("80276883110000012345");
		assertEquals("8027688311", iccsn.iin);
		assertEquals("0000012345", iccsn.accountNumber);
		// The three leading parts "80", "276" and "88311" join into the same ten-digit IIN, so
		// both constructors yield the same iccsn string.
		assertEquals(iccsn.iccsn, new Iccsn("80", "276", "88311", "0000012345").iccsn);
		// Nineteen digits, one short of twenty.
		assertThrows(IllegalArgumentException.class, () -> new Iccsn("8027688311000001234"));
		// The account number contains a letter.
		assertThrows(IllegalArgumentException.class, () -> new Iccsn("8027688311", "00000123A5"));

		assertEquals("012345678", new NineDigitCode("012345678").getValue());
		assertThrows(IllegalArgumentException.class, () -> new NineDigitCode("12345678"));
		// Null is refused by the constructor rather than stored.
		assertThrows(IllegalArgumentException.class, () -> new NineDigitCode(null));
	}
}
