/*
 * Builds a personal-declarations document in code, marshals it with JAXB, checks the XML against
 * the DPE schema on the classpath and unmarshals it again. document() returns a new, fully
 * populated object graph on each call, so a test can change one copy without touching the next.
 * validate compiles the schema on every call and reports any violation as a SAXException, which is
 * what the rejection test asserts.
 */
package de.prinotor.puppetry.controller.nfd;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Adresse;
import de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Versicherter;
import de.dranovia.ws.fa.nfds.dpe_document.v1.DPEAdresse;
import de.dranovia.ws.fa.nfds.dpe_document.v1.DPEDocument;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * Personal declarations built like DpeConverterV110.store builds them, against
 * /fa/nfds/DPE_Document.xsd (SchemaVersion.V1_1).
 */
class DpeDocumentSchemaTest {

	/**
	 * Loads the XSD as a classpath resource and returns normally only if the XML conforms;
	 * otherwise the validator throws SAXException.
	 */
	private static void validate(String xml) throws Exception {
		Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(DpeDocumentSchemaTest.class.getResource("/fa/nfds/DPE_Document.xsd"));
		schema.newValidator().validate(new StreamSource(new StringReader(xml)));
	}

	/**
	 * Uses a new JAXBContext per call and the marshaller's default properties, so the output is
	 * unformatted.
	 */
	private static String marshal(DPEDocument document) throws Exception {
		StringWriter writer = new StringWriter();
		JAXBContext.newInstance(DPEDocument.class).createMarshaller().marshal(document, writer);
		return writer.toString();
	}

	/**
	 * Each nested object is created by its setter before the getter chain below reaches into it;
	 * the chained getters rely on the object set just before them.
	 */
	private static DPEDocument document() throws Exception {
		DatatypeFactory types = DatatypeFactory.newInstance();
		DPEDocument document = new DPEDocument();
		document.setDPEVersion("1.1.0");
		document.setPersoenlicheErklaerungen(new PersoenlicheErklaerungen());
		PersoenlicheErklaerungen erklaerungen = document.getPersoenlicheErklaerungen();
		// The rejection test clears this identifier and expects validation to fail, so the schema
		// requires it.
		erklaerungen.setIDDPE("1.2.276.0.76.7.9");
		erklaerungen.setDPELetzteAktualisierungDate(types.newXMLGregorianCalendar("2026-12-15T10:20:30"));
		erklaerungen.setDPELetzteAktualisierungTime(types.newXMLGregorianCalendar("2026-12-15T10:20:30"));
		erklaerungen.setDPEVersicherter(new PersoenlicheErklaerungen.DPEVersicherter());
		erklaerungen.getDPEVersicherter().setVersicherter(new Versicherter());
		erklaerungen.getDPEVersicherter().getVersicherter().setVersichertenID("X110411675");
		erklaerungen.setDPEVorsorgevollmacht(new PersoenlicheErklaerungen.DPEVorsorgevollmacht());
		PersoenlicheErklaerungen.DPEVorsorgevollmacht vollmacht = erklaerungen.getDPEVorsorgevollmacht();
		vollmacht.setDPEVVBeschreibung("beim Notar");
		vollmacht.setDPEVVAblageort(new DPEAdresse());
		vollmacht.getDPEVVAblageort().setAdresse(new Adresse());
		vollmacht.getDPEVVAblageort().getAdresse().setOrt("Musterstadt");
		vollmacht.setDPEVVBevollmaechtigter(new PersoenlicheErklaerungen.DPEVorsorgevollmacht.DPEVVBevollmaechtigter());
		vollmacht.getDPEVVBevollmaechtigter().setDPEVVNameBevollmaechtigter("Musterfrau");
		vollmacht.getDPEVVBevollmaechtigter().setDPEVVEMail("erika@example.org");
		// The rejection test rewrites the date text of this value into a dotted day-first form and
		// expects the schema to refuse it.
		vollmacht.setDPEVVLetzteAktualisierung(types.newXMLGregorianCalendar("2026-01-02T00:00:00"));
		erklaerungen.setDPEPatientenverfuegung(new PersoenlicheErklaerungen.DPEPatientenverfuegung());
		erklaerungen.getDPEPatientenverfuegung().setDPEPVBeschreibung("im Schrank");
		return document;
	}

	@Test
	void storedDeclarationsValidateAndReadBack() throws Exception {
		// Validation runs on the marshalled string, so it checks what JAXB actually writes rather
		// than the object graph.
		String xml = marshal(document());
		assertDoesNotThrow(() -> validate(xml));

		// Unmarshals the same string, so the round trip is proven; the asserted values sit several
		// levels deep, and a nested element lost in either direction would fail here.
		DPEDocument read = (DPEDocument) JAXBContext.newInstance(DPEDocument.class).createUnmarshaller().unmarshal(new StringReader(xml));
		assertEquals("1.1.0", read.getDPEVersion());
		assertEquals("erika@example.org", read.getPersoenlicheErklaerungen().getDPEVorsorgevollmacht().getDPEVVBevollmaechtigter().getDPEVVEMail());
		assertEquals("Musterstadt", read.getPersoenlicheErklaerungen().getDPEVorsorgevollmacht().getDPEVVAblageort().getAdresse().getOrt());
	}

	@Test
	void malformedDeclarationsAreRejected() throws Exception {
		// A separate document() call keeps the cleared ID out of the copy marshalled below.
		DPEDocument withoutId = document();
		withoutId.getPersoenlicheErklaerungen().setIDDPE(null);
		assertThrows(SAXException.class, () -> validate(marshal(withoutId)));
		String xml = marshal(document());
		// Editing the marshalled text produces invalid input that the typed setters could not
		// express.
		assertThrows(SAXException.class, () -> validate(xml.replace("2026-01-02", "02.01.2026")));
		// an NFD is no DPE
		assertThrows(SAXException.class, () -> validate(xml.replace("DPE_Document", "NFD_Document")));
	}
}
