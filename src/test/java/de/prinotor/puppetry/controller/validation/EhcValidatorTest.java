/*
 * Builds an insured card on schema version 5.2.0, has the version's mapper write its VSD documents
 * and references, and checks that EhcValidator reports no schema warning for them. It then
 * overrides the personal data document with an empty root element and expects an INVALID_SCHEMA
 * warning on the pd field. The validator is given a SplitPuppetryConfig made of a default main
 * config, one TestData object and empty collections.
 */
package de.prinotor.puppetry.controller.validation;

import static org.assertj.core.api.Assertions.assertThat;

import de.prinotor.puppetry.controller.config.SplitPuppetryConfig;
import de.prinotor.puppetry.controller.vsdm.SchemaVersion;
import de.prinotor.puppetry.domain.config.MainConfig;
import de.prinotor.puppetry.domain.config.TestData;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.ehc.EHCStateData;
import de.prinotor.puppetry.domain.config.card.ehc.Gender;
import de.prinotor.puppetry.domain.config.card.ehc.PN;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.card.ehc.XMLData;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.WarningId;

import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The insured card validator checks the card's VSD documents against the schemas of its version.
 */
class EhcValidatorTest {

	@Test
	void writtenDocumentsPassAndABrokenOverriddenDocumentIsReported() {
		TestData testData = new TestData();
		// The same TestData object fills both test-data positions, and all other configuration
		// parts are empty.
		EhcValidator validator = new EhcValidator(new SplitPuppetryConfig(new MainConfig(), testData, testData, List.of(),
				Map.of(), List.of(), Map.of(), Map.of(), null));
		EHC ehc = EHC.createPersistentEHC();
		ehc.setStatus(new EHCStateData());
		ehc.getStatus().setPn(PN.UPDATED);
		ehc.setXmlData(new XMLData());
		ehc.setData(new VSDMData());
		// The schema version selects which schemas the validator checks against, and it has to
		// match the V5_2 mapper used below.
		ehc.getData().setSchemaVersion("5.2.0");
		ehc.getData().setInsuredId("X110411675");
		ehc.getData().setGender(Gender.MAN);
		// Month 0 is January, so this is 1 January 1970 in the host's time zone.
		ehc.getData().setDateOfBirth(new GregorianCalendar(1970, 0, 1).getTime());
		// The mapper turns the fields set above into the card's XML documents, so the first
		// validation sees documents the code itself has written.
		SchemaVersion.V5_2.getMapper().applyEhc(ehc);
		SchemaVersion.V5_2.getMapper().applyReferences(ehc);

		assertThat(validator.validate(ehc).getFieldWarnings()).doesNotContainKeys("pd", "vd", "gvd", "pn");

		// The override flag makes the stored pd bytes the document that gets validated.
		ehc.getXmlData().setPdOverride(true);
		// A bare root element with no content does not satisfy the personal data schema.
		ehc.getXmlData().setPd("<UC_PersoenlicheVersichertendatenXML/>".getBytes(StandardCharsets.UTF_8));
		ValidationResult result = validator.validate(ehc);
		assertThat(result.getFieldWarnings().get("pd").get(0).getId()).isEqualTo(WarningId.INVALID_SCHEMA);
	}
}
