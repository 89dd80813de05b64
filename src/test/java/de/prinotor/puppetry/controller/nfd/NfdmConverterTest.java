/*
 * Fills a card's domain objects for emergency data and personal declarations, writes them to XML
 * through the converter of one schema version, validates the stored bytes against that version's
 * schema and loads them back into the card. notfalldaten() and dpe() are public and build a new,
 * equal graph on each call, so one copy can go through store and load while another serves as the
 * expected value. card() attaches both data sets to an EHC; store puts the XML bytes and version
 * into the details' xmldata, and load sets the details' data from what it parses. The recursive
 * comparisons ignore id and the update date and time, which the fixtures never set.
 */
package de.prinotor.puppetry.controller.nfd;

import static org.assertj.core.api.Assertions.assertThat;

import de.dranovia.ws.fa.nfds.nfd_document.v1.NFDDocument;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.nfd.DPEDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;
import de.prinotor.puppetry.domain.config.card.nfd.json.BAIArt;
import de.prinotor.puppetry.domain.config.card.nfd.json.Bevollmaechtigter;
import de.prinotor.puppetry.domain.config.card.nfd.json.BesondereHinweise;
import de.prinotor.puppetry.domain.config.card.nfd.json.BoolAsNumber;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Diagnose;
import de.prinotor.puppetry.domain.config.card.nfd.json.DiagnoseIndikation;
import de.prinotor.puppetry.domain.config.card.nfd.json.Diagnosesicherheit;
import de.prinotor.puppetry.domain.config.card.nfd.json.Gender;
import de.prinotor.puppetry.domain.config.card.nfd.json.GewebeOrganspendeerklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Kommunikationsdaten;
import de.prinotor.puppetry.domain.config.card.nfd.json.M;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDBefunddaten;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDBehandelnderArztInstitution;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMAdresse;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMVersicherter;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMedikationseintrag;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.config.card.nfd.json.Schwangerschaft;
import de.prinotor.puppetry.domain.config.card.nfd.json.Seitenlokalisation;
import de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter;
import de.prinotor.puppetry.domain.config.card.nfd.json.Vorsorgevollmacht;
import de.prinotor.puppetry.domain.config.card.nfd.json.Wirkstoff;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

import org.junit.jupiter.api.Test;

/**
 * The emergency data (NFD) and personal declarations (DPE) of a card written to their documents
 * and read back.
 */
public class NfdmConverterTest {

	/**
	 * Takes a one-based month and passes month - 1 to GregorianCalendar, whose months are
	 * zero-based: day(y, 8, d) becomes month index 7, August, at midnight in the default time
	 * zone.
	 */
	private static Date day(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/**
	 * Shared by both data sets and built afresh on each call, so the two never share an instance.
	 */
	private static Versicherter versicherter() {
		Versicherter versicherter = new Versicherter();
		versicherter.setVersichertenID("X110411675");
		versicherter.setVorname("Erika");
		versicherter.setNachname("Mustermann");
		versicherter.setGeschlecht(Gender.FEMALE);
		versicherter.setGeburtsdatum(day(1964, 8, 12));
		return versicherter;
	}

	/**
	 * The same address is used for the institution, the storage place of the donation declaration
	 * and the authorised representative.
	 */
	private static NFDMAdresse adresse() {
		NFDMAdresse adresse = new NFDMAdresse();
		adresse.setStrasse("Hauptstr.");
		adresse.setHausnummer("1");
		adresse.setPostleitzahl("12345");
		adresse.setOrt("Musterstadt");
		adresse.setWohnsitzlaendercode("D");
		return adresse;
	}

	private static DiagnoseIndikation indikation(BAIArt art) {
		DiagnoseIndikation indikation = new DiagnoseIndikation();
		indikation.setArt(art);
		indikation.setName("Dr. Wundt");
		indikation.setOrt("Berlin");
		indikation.setFachGebietAbteilung("Innere");
		return indikation;
	}

	public static Notfalldaten notfalldaten() {
		Notfalldaten nfd = new Notfalldaten();
		nfd.setVersicherter(new NFDMVersicherter());
		nfd.getVersicherter().setVersicherter(versicherter());
		// The first treating party is an institution with an address and one phone number; the
		// second, below, has an empty kind.
		NFDBehandelnderArztInstitution bai = new NFDBehandelnderArztInstitution();
		bai.setArt(BAIArt.Institution);
		bai.setInstitutionBezeichnung("Klinikum Mitte");
		bai.setAdresse(adresse());
		Kommunikationsdaten telefon = new Kommunikationsdaten();
		telefon.setTelefonnummer("030 123456");
		// List.of is copied into an ArrayList because lists made by List.of cannot be changed.
		bai.setKommunikation(new ArrayList<>(List.of(telefon)));
		// a treating party of no given kind is written with an empty BAI_Art
		NFDBehandelnderArztInstitution arzt = new NFDBehandelnderArztInstitution();
		arzt.setArt(BAIArt.EMPTY);
		arzt.setArztNachname("Wundt");
		nfd.getVersicherter().setBehandelnderArztInstitution(new ArrayList<>(List.of(bai, arzt)));

		Diagnose diagnose = new Diagnose();
		diagnose.setDiagnoseCode("I10.00");
		diagnose.setDiagnoseText("Hypertonie");
		diagnose.setDiagnoseZeitpunkt(day(2020, 3, 1));
		diagnose.setDiagnosesicherheit(Diagnosesicherheit.GESICHERT);
		// EMPTY enum values are included, so empty values must also come back unchanged from the
		// XML.
		diagnose.setSeitenlokalisation(Seitenlokalisation.EMPTY);
		diagnose.setDiagnostiziertIndiziert(indikation(BAIArt.Arzt));
		Schwangerschaft schwangerschaft = new Schwangerschaft();
		schwangerschaft.setSchwangerschaft(BoolAsNumber.TRUE);
		schwangerschaft.setEntbindungsterminErrechnet(day(2027, 5, 20));
		schwangerschaft.setDiagnostiziertIndiziert(indikation(BAIArt.Institution));
		nfd.setBefunddaten(new NFDBefunddaten());
		nfd.getBefunddaten().setDiagnosen(new ArrayList<>(List.of(diagnose)));
		nfd.getBefunddaten().setBesondereHinweise(new BesondereHinweise());
		nfd.getBefunddaten().getBesondereHinweise().setSchwangerschaft(schwangerschaft);
		// The empty lists are set rather than left null, so that the recursive comparison with the
		// loaded data set, which the test expects to hold empty lists here, matches.
		nfd.getBefunddaten().setAllergienUnvertraeglichkeiten(new ArrayList<>());
		nfd.getBefunddaten().getBesondereHinweise().setImplantate(new ArrayList<>());
		nfd.getBefunddaten().getBesondereHinweise().setKommunikationsstoerungen(new ArrayList<>());
		nfd.getBefunddaten().getBesondereHinweise().setSonstigeHinweise(new ArrayList<>());

		NFDMedikationseintrag eintrag = new NFDMedikationseintrag();
		eintrag.setM(new M());
		eintrag.getM().setA("Ramipril");
		eintrag.getM().setM("1");
		eintrag.getM().setD("0");
		eintrag.getM().setV("1");
		eintrag.getM().setH("0");
		Wirkstoff wirkstoff = new Wirkstoff();
		wirkstoff.setW("Ramipril");
		wirkstoff.setS("5 mg");
		eintrag.getM().setW(new ArrayList<>(List.of(wirkstoff)));
		nfd.setMedikationseintrag(new ArrayList<>(List.of(eintrag)));
		return nfd;
	}

	public static DatensatzPersoenlicheErklaerung dpe() {
		DatensatzPersoenlicheErklaerung dpe = new DatensatzPersoenlicheErklaerung();
		dpe.setVersicherter(versicherter());
		dpe.setGewebeOrganspendeerklaerung(new GewebeOrganspendeerklaerung());
		dpe.getGewebeOrganspendeerklaerung().setAblageort(adresse());
		dpe.getGewebeOrganspendeerklaerung().setBeschreibung("Organspendeausweis im Portemonnaie");
		dpe.getGewebeOrganspendeerklaerung().setLetzteAktualisierung(day(2021, 6, 30));
		dpe.setVorsorgevollmacht(new Vorsorgevollmacht());
		dpe.getVorsorgevollmacht().setBeschreibung("beim Notar");
		dpe.getVorsorgevollmacht().setLetzteAktualisierung(day(2022, 2, 1));
		dpe.getVorsorgevollmacht().setBevollmaechtigter(new Bevollmaechtigter());
		dpe.getVorsorgevollmacht().getBevollmaechtigter().setName("Mustermann");
		dpe.getVorsorgevollmacht().getBevollmaechtigter().setVorname("Max");
		dpe.getVorsorgevollmacht().getBevollmaechtigter().setAdresse(adresse());
		return dpe;
	}

	/**
	 * Either data set may be null; each test passes only the one it exercises.
	 */
	private static EHC card(Notfalldaten nfd, DatensatzPersoenlicheErklaerung dpe) {
		EHC ehc = new EHC();
		ehc.setNfdm(new NFDM());
		ehc.getNfdm().setNfdDetails(new NFDDetail());
		ehc.getNfdm().getNfdDetails().setData(nfd);
		ehc.getNfdm().setDpeDetails(new DPEDetail());
		ehc.getNfdm().getDpeDetails().setData(dpe);
		return ehc;
	}

	/**
	 * Builds a fresh validator from the version's schema; a violation fails the test with a
	 * SAXException.
	 */
	private static void validate(Schema schema, byte[] xml) throws Exception {
		schema.newValidator().validate(new StreamSource(new ByteArrayInputStream(xml)));
	}

	@Test
	void emergencyDataWrittenToTheDocumentValidatesAndReadsBackUnchanged() throws Exception {
		EHC ehc = card(notfalldaten(), null);
		// The converter of V1_4 drives both store and load, so writing and reading use the same
		// schema version.
		NfdConverter parser = SchemaVersion2.V1_4.getParser();
		parser.store(ehc);

		// the dataset that store creates for a card without one is kept on the card
		byte[] xml = ehc.getNfdm().getNfdDetails().getXmldata().getRowData();
		validate(SchemaVersion2.V1_4.getSchema(), xml);
		// The stored version tag must be that of the schema the bytes were just validated against.
		assertThat(ehc.getNfdm().getNfdDetails().getXmldata().getVersion()).isEqualTo(SchemaVersion2.V1_4.getVersion());

		// load replaces the details' data with the parsed data set, so read is a new object,
		// compared field by field with a freshly built fixture.
		parser.load(ehc);
		Notfalldaten read = ehc.getNfdm().getNfdDetails().getData();
		assertThat(read).usingRecursiveComparison()
				.ignoringFields("id", "letzteAktualisierungDate", "letzteAktualisierungTime")
				.isEqualTo(notfalldaten());
		// the update time is read from the time element, not from the date element
		String time = parser.unmarshal(xml, NFDDocument.class).getNotfalldaten().getNFDLetzteAktualisierungTime().toXMLFormat();
		// Only a prefix is compared, because the XML form of the time may carry fractional seconds
		// or a time zone after HH:mm:ss.
		assertThat(time).startsWith(new SimpleDateFormat("HH:mm:ss").format(read.getLetzteAktualisierungTime()));
	}

	@Test
	void personalDeclarationsWrittenToTheDocumentValidateAndReadBackUnchanged() throws Exception {
		// No emergency data on this card, so the declarations path has to work without it.
		EHC ehc = card(null, dpe());
		DpeConverter converter = SchemaVersion.V1_1.getConverter();
		converter.store(ehc);

		// The bytes are validated right after store, before load touches the details.
		validate(SchemaVersion.V1_1.getSchema(), ehc.getNfdm().getDpeDetails().getXmldata().getRowData());

		converter.load(ehc);
		// The same fields are ignored as for the emergency data; everything else must survive the
		// round trip.
		assertThat(ehc.getNfdm().getDpeDetails().getData()).usingRecursiveComparison()
				.ignoringFields("id", "letzteAktualisierungDate", "letzteAktualisierungTime")
				.isEqualTo(dpe());
	}
}
