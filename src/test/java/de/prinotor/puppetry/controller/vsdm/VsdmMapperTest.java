/*
 * Runs the V5_2 mapper in both directions on an insured card. From the card's VSDMData it writes
 * the PD, VD, GVD and PN documents into the card's XMLData, and from those bytes it fills a blank
 * VSDMData and the card's PN status again. Each test builds its card with card(), runs the apply
 * or update methods and compares the result with a freshly built card. The last test copies the
 * insured into the NFDM and AMTS models.
 */
package de.prinotor.puppetry.controller.vsdm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.ehc.EHCStateData;
import de.prinotor.puppetry.domain.config.card.ehc.Gender;
import de.prinotor.puppetry.domain.config.card.ehc.InsuranceType;
import de.prinotor.puppetry.domain.config.card.ehc.PN;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.card.ehc.XMLData;
import de.prinotor.puppetry.domain.config.card.amts.AMTS;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;
import de.prinotor.puppetry.domain.config.card.nfd.DPEDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter;

import java.io.ByteArrayInputStream;
import java.util.GregorianCalendar;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

import org.junit.jupiter.api.Test;

/**
 * The insured's data (VSD) of a card written to its three documents and its check record (PN),
 * and read back.
 */
class VsdmMapperTest {

	/**
	 * Taken from the schema version, so the mapper and the schemas used for validation belong to
	 * the same version.
	 */
	private final AbstractVsdmMapper mapper = SchemaVersion.V5_2.getMapper();

	/**
	 * Returns a new card on each call, so a test may change it freely and a second call still
	 * yields the expected values. GregorianCalendar months count from zero: (1964, 7, 12) is 12
	 * August 1964, and (2030, 11, 31) is 31 December 2030.
	 */
	private static EHC card() {
		EHC ehc = new EHC();
		ehc.setStatus(new EHCStateData());
		ehc.getStatus().setPn(PN.UPDATED);
		ehc.setXmlData(new XMLData());
		VSDMData data = new VSDMData();
		data.setInsuredId("X110411675");
		data.setGivenName("Erika");
		data.setSurname("Mustermann");
		data.setGender(Gender.WOMAN);
		data.setDateOfBirth(new GregorianCalendar(1964, 7, 12).getTime());
		data.setInsuranceId("109500969");
		data.setInsuranceName("Test-Krankenkasse");
		data.setInsuranceType(InsuranceType.MEMBER);
		data.setStartOfInsurance(new GregorianCalendar(2001, 0, 1).getTime());
		data.setEndOfInsurance(new GregorianCalendar(2030, 11, 31).getTime());
		data.setZuzahlungsStatus(true);
		ehc.setData(data);
		return ehc;
	}

	/**
	 * Same check as in the schema test, but run on the byte arrays the mapper stores.
	 */
	private static void validate(Schema schema, byte[] xml) throws Exception {
		schema.newValidator().validate(new StreamSource(new ByteArrayInputStream(xml)));
	}

	@Test
	void cardDataWrittenToTheDocumentsValidateAndReadBackUnchanged() throws Exception {
		EHC ehc = card();
		// After these two calls all four byte arrays of XMLData are filled. The second test shows
		// that applyReferences alone writes the PN record.
		mapper.applyEhc(ehc);
		mapper.applyReferences(ehc);

		XMLData xml = ehc.getXmlData();
		validate(SchemaVersion.V5_2.getPrimarySchema(), xml.getPd());
		validate(SchemaVersion.V5_2.getSecondarySchema(), xml.getVd());
		validate(SchemaVersion.V5_2.getTertiarySchema(), xml.getGvd());
		validate(SchemaVersion.V5_2.getPruefungsnachweisSchema(), xml.getPn());
		// The version must be recognisable from the PD bytes alone.
		assertThat(SchemaVersion.detectFromBytes(xml.getPd())).isEqualTo(SchemaVersion.V5_2);

		EHC read = card();
		read.setData(new VSDMData());
		// Setting NO_UPDATES first proves that the final UPDATED status was read from the PN
		// record and is not left over from card().
		read.getStatus().setPn(PN.NO_UPDATES);
		read.setXmlData(xml);
		mapper.applyPd(read);
		mapper.applyVd(read);
		mapper.applyGvd(read);
		mapper.applyPn(read);

		// Every field must come back equal to a fresh card's data, except schemaVersion and
		// lastUpdate, which the comparison skips.
		assertThat(read.getData()).usingRecursiveComparison().ignoringFields("schemaVersion", "lastUpdate")
				.isEqualTo(card().getData());
		assertThat(read.getStatus().getPn()).isEqualTo(PN.UPDATED);
	}

	@Test
	void checkRecordWithoutEventIdReadsBackWithoutChangingTheStatus() {
		EHC ehc = card();
		// The test name ties this state to a PN written without an event id. Reading such a record
		// must neither throw nor touch the status set just before.
		ehc.getStatus().setPn(PN.CERT_OFFLINE_INVALID);
		mapper.applyReferences(ehc);

		ehc.getStatus().setPn(PN.UPDATED);
		assertThatCode(() -> mapper.applyPn(ehc)).doesNotThrowAnyException();
		assertThat(ehc.getStatus().getPn()).isEqualTo(PN.UPDATED);
	}

	@Test
	void offlineUpdateTurnsSuccessfulOnlineStatesIntoNoConnection() {
		EHC ehc = card();
		// false writes the record as an offline update, while the card's status at this point is
		// UPDATED from card().
		mapper.updatePn(ehc, false);

		ehc.getStatus().setPn(PN.NO_UPDATES);
		// Reading back turns that successful state into NO_ONLINE_CONNECTION and overwrites the
		// NO_UPDATES set just before.
		mapper.applyPn(ehc);
		assertThat(ehc.getStatus().getPn()).isEqualTo(PN.NO_ONLINE_CONNECTION);
	}

	@Test
	void insuredOfTheCardIsCopiedIntoEmergencyDataDeclarationsAndMedicationPlan() {
		EHC ehc = card();
		// The NFD, DPE and AMTS containers and their data objects are created first, because the
		// apply methods fill the insured into these existing objects.
		ehc.setNfdm(new NFDM());
		ehc.getNfdm().setNfdDetails(new NFDDetail());
		ehc.getNfdm().getNfdDetails().setData(new Notfalldaten());
		ehc.getNfdm().setDpeDetails(new DPEDetail());
		ehc.getNfdm().getDpeDetails().setData(new DatensatzPersoenlicheErklaerung());
		ehc.setAmts(new AMTS());
		ehc.getAmts().setData(new MP());
		mapper.applyNfdm(ehc);
		mapper.applyAmts(ehc);

		Versicherter nfd = ehc.getNfdm().getNfdDetails().getData().getVersicherter().getVersicherter();
		assertThat(nfd.getVersichertenID()).isEqualTo("X110411675");
		// The card's WOMAN gender appears as FEMALE in the NFD model's own Gender type.
		assertThat(nfd.getGeschlecht()).isEqualTo(de.prinotor.puppetry.domain.config.card.nfd.json.Gender.FEMALE);
		// The DPE document gets an insured that matches the NFD one field by field.
		assertThat(ehc.getNfdm().getDpeDetails().getData().getVersicherter()).usingRecursiveComparison().isEqualTo(nfd);
		assertThat(ehc.getAmts().getData().getP().getEgk()).isEqualTo("X110411675");
		assertThat(ehc.getAmts().getData().getP().getB()).isEqualTo(ehc.getData().getDateOfBirth());
	}
}
