/*
 * Runs the MP, NFD, DPE and consent validators on good and broken data and inspects the warnings
 * each ValidationResult keeps per field path. Known good data from the converter tests must
 * produce no warnings. Each broken case must produce a warning under its dotted path with the
 * expected WarningId.
 */
package de.prinotor.puppetry.domain.validation;

import static org.assertj.core.api.Assertions.assertThat;

import de.dranovia.ws.fa.amtss.amts_einwilligung_document.v1.Einwilligung;
import de.dranovia.ws.fa.nfds.dpe_document.v1.DPEDocument;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen;
import de.prinotor.puppetry.controller.amts.AmtsDocumentConverterTest;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.validation.amts.EinwilligungValidator;
import de.prinotor.puppetry.domain.validation.amts.MpValidator;
import de.prinotor.puppetry.domain.validation.nfdm.DpeValidator;
import de.prinotor.puppetry.domain.validation.nfdm.NfdValidator;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The validators of the card data report the field that breaks a rule.
 */
class CardDataValidatorsTest {

	/**
	 * Returns the id of the first warning for a field path, or null if that path has none. A
	 * missing warning then fails the isEqualTo check instead of throwing.
	 */
	private static WarningId warning(ValidationResult result, String field) {
		List<Warning> warnings = result.getFieldWarnings().get(field);
		return warnings == null ? null : warnings.get(0).getId();
	}

	@Test
	void medicationPlanWithoutPatientOrWithAnEntryMissingItsDateIsReported() {
		assertThat(new MpValidator().validate(AmtsDocumentConverterTest.plan()).getWarningsAsString()).isEmpty();

		MP plan = AmtsDocumentConverterTest.plan();
		plan.setP(null);
		// The path writes list indexes as segments: section 0, the third entry of its mOrXOrR
		// list, field ied.
		plan.getS().get(0).getmOrXOrR().get(2).setIed(null);
		ValidationResult result = new MpValidator().validate(plan);

		// containsOnlyKeys also proves that no other field gets a warning.
		assertThat(result.getFieldWarnings()).containsOnlyKeys("amts.mp.p", "amts.mp.s.0.mOrXOrR.2.ied");
		assertThat(warning(result, "amts.mp.p")).isEqualTo(WarningId.EMPTY);
	}

	@Test
	void emergencyDataWithAWrongInsuredIdOrAFutureBirthDateIsReported() {
		Notfalldaten nfd = de.prinotor.puppetry.controller.nfd.NfdmConverterTest.notfalldaten();
		assertThat(new NfdValidator().validate(nfd).hasWarnings()).isFalse();

		// An id without its leading letter gets INVALID.
		nfd.getVersicherter().getVersicherter().setVersichertenID("110411675");
		// 86,400,000 ms is one day, so the birth date lies one day after now.
		nfd.getVersicherter().getVersicherter().setGeburtsdatum(new Date(System.currentTimeMillis() + 86_400_000L));
		ValidationResult result = new NfdValidator().validate(nfd);

		assertThat(warning(result, "nfd.versicherter.versicherter.versichertenID")).isEqualTo(WarningId.INVALID);
		assertThat(warning(result, "nfd.versicherter.versicherter.geburtsdatum")).isEqualTo(WarningId.DATE_IN_FUTURE);
	}

	@Test
	void documentsWithoutTheInsuredAreReported() {
		DPEDocument dpe = new DPEDocument();
		dpe.setDPEVersion("1.1.0");
		dpe.setPersoenlicheErklaerungen(new PersoenlicheErklaerungen());
		assertThat(warning(new DpeValidator().checkDPE(dpe), "dpe.versicherter")).isEqualTo(WarningId.EMPTY);
		// checkNFD is static and accepts null; it then reports EMPTY under the path nfd itself.
		assertThat(warning(NfdValidator.checkNFD(null), "nfd")).isEqualTo(WarningId.EMPTY);
	}

	@Test
	void consentOfAnotherVersionIsReported() {
		Einwilligung einwilligung = new Einwilligung();
		einwilligung.setVersion("1.0.1");
		assertThat(new EinwilligungValidator().validate(einwilligung).hasWarnings()).isFalse();

		// Version 1.0.1 passes, while 2.0.0 is flagged INVALID under amts.einwilligung.version.
		einwilligung.setVersion("2.0.0");
		assertThat(warning(new EinwilligungValidator().validate(einwilligung), "amts.einwilligung.version")).isEqualTo(WarningId.INVALID);
	}
}
