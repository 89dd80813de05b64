/*
 * Builds an emergency data set in code, marshals it with JAXB, validates it against the v1.4 NFD
 * schema and unmarshals it to check selected values. document() creates a new graph on every call,
 * with the insured person and contact data, a diagnosis with its physician, special notes on
 * pregnancy and an implant, a medication entry and an empty physician signature. The acceptance
 * test also inspects the raw XML text. The rejection test breaks one thing at a time (version
 * attribute, physician location, update date) and expects a SAXException from validation.
 */
package de.prinotor.puppetry.controller.nfd;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Kommunikationsdaten;
import de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Versicherter;
import de.dranovia.ws.fa.nfds.nfd_document.v1.BesondereHinweise;
import de.dranovia.ws.fa.nfds.nfd_document.v1.DIArzt;
import de.dranovia.ws.fa.nfds.nfd_document.v1.DiagnoseIndikation;
import de.dranovia.ws.fa.nfds.nfd_document.v1.NFDDocument;
import de.dranovia.ws.fa.nfds.nfd_document.v1.NFDKommunikationsdaten;
import de.dranovia.ws.fa.nfds.nfd_document.v1.Notfalldaten;
import de.dranovia.ws.fa.nfds.nfd_document.v1.SignatureArzt;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * An emergency data set built like NotfalldatenXmlMapper.store builds it, against
 * /fa/nfds/NFD_Document_v1_4.xsd (SchemaVersion2.V1_4), which reuses the NFDM common types.
 */
class NfdDocumentSchemaTest {

	/**
	 * The JAXBElement wrappers are written under exactly these QNames, so this value has to equal
	 * the namespace in which the schema declares those elements.
	 */
	private static final String NAMESPACE = "http://ws.dranovia.de/fa/nfds/NFD_Document/v1.4";

	/**
	 * Compiles the schema on each call; any violation surfaces as a SAXException.
	 */
	private static void validate(String xml) throws Exception {
		Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(NfdDocumentSchemaTest.class.getResource("/fa/nfds/NFD_Document_v1_4.xsd"));
		schema.newValidator().validate(new StreamSource(new StringReader(xml)));
	}

	/**
	 * A new object graph on every call, so a test can null one field without affecting other
	 * documents.
	 */
	private static NFDDocument document() throws Exception {
		DatatypeFactory types = DatatypeFactory.newInstance();
		NFDDocument document = new NFDDocument();
		document.setNFDVersion("1.4.0");
		document.setNotfalldaten(new Notfalldaten());
		document.getNotfalldaten().setID("ID1");
		document.getNotfalldaten().setIDNFD("1.2.276.0.76.7.8");
		// Both the date and the time setter receive the same full date-time calendar; the
		// acceptance test checks that each element is written with only its own part.
		document.getNotfalldaten().setNFDLetzteAktualisierungDate(types.newXMLGregorianCalendar("2026-12-15T10:20:30"));
		document.getNotfalldaten().setNFDLetzteAktualisierungTime(types.newXMLGregorianCalendar("2026-12-15T10:20:30"));

		document.getNotfalldaten().setNFDVersicherter(new Notfalldaten.NFDVersicherter());
		Versicherter versicherter = new Versicherter();
		versicherter.setVersichertenID("X110411675");
		versicherter.setNachname("Mustermann");
		document.getNotfalldaten().getNFDVersicherter().setVersicherter(versicherter);
		NFDKommunikationsdaten kommunikation = new NFDKommunikationsdaten();
		kommunikation.setKommunikationsdaten(new Kommunikationsdaten());
		kommunikation.getKommunikationsdaten().setEMail("max@example.org");
		// The list comes from the getter and the entry is added to it; there is no setter for the
		// whole list.
		document.getNotfalldaten().getNFDVersicherter().getNFDVersicherterKommunikation().add(kommunikation);

		document.getNotfalldaten().setNFDBefunddaten(new Notfalldaten.NFDBefunddaten());
		Notfalldaten.NFDBefunddaten.Diagnosen diagnose = new Notfalldaten.NFDBefunddaten.Diagnosen();
		// One diagnosis whose indication names a physician; DIArztOrt is the field the rejection
		// test clears to break the schema.
		diagnose.setDiagnoseCode("I10");
		DiagnoseIndikation indikation = new DiagnoseIndikation();
		indikation.setDIArt("Arzt");
		indikation.setDIArzt(new DIArzt());
		indikation.getDIArzt().setDIArztName("Dr. Test");
		indikation.getDIArzt().setDIArztOrt("Musterstadt");
		indikation.getDIArzt().setDIArztFachgebiet("Innere");
		diagnose.setDiagnostiziertIndiziert(indikation);
		document.getNotfalldaten().getNFDBefunddaten().getDiagnosen().add(diagnose);
		BesondereHinweise hinweise = new BesondereHinweise();
		hinweise.setSchwangerschaft(new BesondereHinweise.Schwangerschaft());
		hinweise.getSchwangerschaft().setSchwangerschaft(true);
		// toXmlDate gives a date-only calendar; the element wrapper carries no schema type of its own
		XMLGregorianCalendar termin = types.newXMLGregorianCalendar("2027-03-01");
		// The wrapper is typed XMLGregorianCalendar, so after unmarshalling getValue is a
		// calendar, whose month the acceptance test compares with 3.
		hinweise.getSchwangerschaft().setEntbindungsterminErrechnet(
				new JAXBElement<>(new QName(NAMESPACE, "Entbindungstermin_Errechnet"), XMLGregorianCalendar.class, termin));
		BesondereHinweise.Implantate implantat = new BesondereHinweise.Implantate();
		implantat.setImplantate("Herzschrittmacher");
		// This wrapper carries a String, so the text is written exactly as given, with no calendar
		// formatting.
		implantat.setDatumImplantation(new JAXBElement<>(new QName(NAMESPACE, "Datum_Implantation"), String.class, "20200101"));
		hinweise.getImplantate().add(implantat);
		document.getNotfalldaten().getNFDBefunddaten().setBesondereHinweise(hinweise);

		Notfalldaten.NFDMedikationseintrag eintrag = new Notfalldaten.NFDMedikationseintrag();
		eintrag.setM(new Notfalldaten.NFDMedikationseintrag.M());
		eintrag.getM().setP(1234567);
		eintrag.getM().setA("Ramipril");
		Notfalldaten.NFDMedikationseintrag.M.W wirkstoff = new Notfalldaten.NFDMedikationseintrag.M.W();
		wirkstoff.setW("Ramipril");
		wirkstoff.setS("5 mg");
		eintrag.getM().getW().add(wirkstoff);
		document.getNotfalldaten().getNFDMedikationseintrag().add(eintrag);

		// An empty signature object is still set, so the document has the element even though it
		// holds no values.
		document.setSignatureArzt(new SignatureArzt());
		return document;
	}

	/**
	 * New JAXBContext per call with default marshaller settings.
	 */
	private static String marshal(NFDDocument document) throws Exception {
		StringWriter writer = new StringWriter();
		JAXBContext.newInstance(NFDDocument.class).createMarshaller().marshal(document, writer);
		return writer.toString();
	}

	@Test
	void storedEmergencyDataSetValidatesAndReadsBack() throws Exception {
		String xml = marshal(document());
		assertDoesNotThrow(() -> validate(xml));
		// the date and time elements keep only their own fields
		assertTrue(xml.contains("2026-12-15</"), xml);
		assertTrue(xml.contains(">10:20:30</"), xml);
		// The version attribute is written from setNFDVersion; the rejection test rewrites exactly
		// this text, so its form must stay as asserted.
		assertTrue(xml.contains("CDM_VERSION=\"1.4.0\""), xml);

		// Unmarshalling checks that optional wrapped elements survive:
		// isSetEntbindungsterminErrechnet holds only if that element was read back.
		NFDDocument read = (NFDDocument) JAXBContext.newInstance(NFDDocument.class).createUnmarshaller().unmarshal(new StringReader(xml));
		BesondereHinweise.Schwangerschaft schwangerschaft = read.getNotfalldaten().getNFDBefunddaten().getBesondereHinweise().getSchwangerschaft();
		assertTrue(schwangerschaft.isSetEntbindungsterminErrechnet());
		// XMLGregorianCalendar months are one-based, so a month of 03 in the XML gives 3.
		assertEquals(3, schwangerschaft.getEntbindungsterminErrechnet().getValue().getMonth());
		assertEquals("X110411675", read.getNotfalldaten().getNFDVersicherter().getVersicherter().getVersichertenID());
		assertEquals("max@example.org", read.getNotfalldaten().getNFDVersicherter().getNFDVersicherterKommunikation().get(0).getKommunikationsdaten().getEMail());
	}

	@Test
	void malformedEmergencyDataSetsAreRejected() throws Exception {
		String xml = marshal(document());
		// Only the version attribute differs from the valid document; the test expects the schema
		// to refuse any version but the one written.
		assertThrows(SAXException.class, () -> validate(xml.replace("CDM_VERSION=\"1.4.0\"", "CDM_VERSION=\"1.3.0\"")));
		// a physician block without the mandatory Ort
		NFDDocument document = document();
		// Reaches the physician of the single diagnosis that document() adds.
		document.getNotfalldaten().getNFDBefunddaten().getDiagnosen().get(0).getDiagnostiziertIndiziert().getDIArzt().setDIArztOrt(null);
		assertThrows(SAXException.class, () -> validate(marshal(document)));
		// a Notfalldaten without its update date
		NFDDocument undated = document();
		// A fresh graph again, so the missing update date is the only fault.
		undated.getNotfalldaten().setNFDLetzteAktualisierungDate(null);
		assertThrows(SAXException.class, () -> validate(marshal(undated)));
	}
}
