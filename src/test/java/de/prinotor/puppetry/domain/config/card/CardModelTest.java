/*
 * Checks two lookups of the card model. PINRef.by picks a PIN reference from the PIN name, the
 * card type and optionally a connector method. CardType.tryParse maps an outside card type name to
 * the internal types.
 */
package de.prinotor.puppetry.domain.config.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;

import java.util.List;

import org.junit.jupiter.api.Test;

class CardModelTest {

	@Test
	void pinTypeResolvesByCardKindAndGeneration() throws Exception {
		// The same PIN name resolves per card kind: PIN.CH gives EHC_BASIC on an EHC and HBA_BASIC
		// on an HBA_G21.
		assertEquals(PINRef.EHC_BASIC, PINRef.by("PIN.CH", CardType.EHC, ConMethod.VERIFY_PIN));
		assertEquals(PINRef.HBA_BASIC, PINRef.by("PIN.CH", CardType.HBA_G21, ConMethod.VERIFY_PIN));
		// MRPIN.AMTS also depends on the card generation: EHC gives the G2 reference and EHC_G21
		// the G21 one.
		assertEquals(PINRef.EHC_AMTS_G2, PINRef.by("MRPIN.AMTS", CardType.EHC, ConMethod.CHANGE_PIN));
		assertEquals(PINRef.EHC_AMTS_G21, PINRef.by("MRPIN.AMTS", CardType.EHC_G21, ConMethod.CHANGE_PIN));
		assertEquals(PINRef.SMC_BASIC, PINRef.by("PIN.SMC", CardType.SMCB_G21));

		// With a method given, an unsuitable card yields a ConnectorException carrying E4072. The
		// overload without a method throws an IllegalArgumentException instead.
		ConnectorException wrongCard = assertThrows(ConnectorException.class,
				() -> PINRef.by("PIN.QES", CardType.SMCB, ConMethod.GET_PIN_STATUS));
		assertEquals(ConError.E4072_INVALID_CARD_PIN_REF, wrongCard.getError());
		assertThrows(IllegalArgumentException.class, () -> PINRef.by("MRPIN.NFD", CardType.HBAX));
	}

	@Test
	void externalCardTypeNamesItsTypes() {
		// The result lists every matching internal type in order. Both null and an unknown name
		// give an empty list rather than an exception.
		assertEquals(List.of(CardType.EHC, CardType.EHC_G21, CardType.EHC_G1P), CardType.tryParse("EGK"));
		assertEquals(List.of(CardType.SMCB, CardType.SMCB_G21), CardType.tryParse("SMC-B"));
		assertEquals(List.of(CardType.HBA_VK_QSIG), CardType.tryParse("HBA-qSig"));
		assertTrue(CardType.tryParse(null).isEmpty());
		assertTrue(CardType.tryParse("UNKNOWN").isEmpty());
	}
}
