/*
 * Checks that the JAXB classes for the VSD schema and the check-record schema marshal into XML
 * that the two schema files accept, and that the schemas reject broken variants. Both schemas are
 * compiled once before all tests and then shared. Each test builds its documents in memory, turns
 * them into a string with marshal and passes that string to validate. A schema violation shows as
 * a SAXException from the validator, and a valid document shows as a call that does not throw. The
 * record test also unmarshals its own output to show that E survives the round trip.
 */
package de.prinotor.puppetry.controller.vsdm;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.ws.fa.vsdm.pnw.v1.PN;
import de.dranovia.ws.fa.vsdm.vsd.v5.LandType;
import de.dranovia.ws.fa.vsdm.vsd.v5.UCAllgemeineVersicherungsdatenXML;
import de.dranovia.ws.fa.vsdm.vsd.v5.UCGeschuetzteVersichertendatenXML;
import de.dranovia.ws.fa.vsdm.vsd.v5.UCPersoenlicheVersichertendatenXML;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * The insured-person documents as the VSD mapper writes them (PD, VD, GVD and the check record)
 * against /fa/vsds/Schema_VSD.xsd and /fa/vsds/Pruefungsnachweis.xsd, the schemas SchemaVersion
 * loads.
 */
class VsdDocumentSchemaTest {

	/**
	 * Compiled from Schema_VSD.xsd and used for the PD, VD and GVD root types alike, so all three
	 * documents validate against this one schema.
	 */
	private static Schema vsdSchema;
	/**
	 * Compiled from Pruefungsnachweis.xsd and used only for the PN record.
	 */
	private static Schema pnSchema;

	@BeforeAll
	static void loadSchemas() throws Exception {
		// One factory for the W3C XML Schema language compiles both files. A compiled Schema is
		// immutable, so it can be shared across tests, while each validate call still creates its
		// own Validator.
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		vsdSchema = factory.newSchema(VsdDocumentSchemaTest.class.getResource("/fa/vsds/Schema_VSD.xsd"));
		pnSchema = factory.newSchema(VsdDocumentSchemaTest.class.getResource("/fa/vsds/Pruefungsnachweis.xsd"));
	}

	/**
	 * Builds a JAXB context from the runtime class of the argument, so one helper serves every
	 * generated root type. The XML ends up in a string so tests can edit it with plain string
	 * replaces before validating.
	 */
	private static String marshal(Object document) throws Exception {
		StringWriter writer = new StringWriter();
		JAXBContext.newInstance(document.getClass()).createMarshaller().marshal(document, writer);
		return writer.toString();
	}

	/**
	 * A fresh Validator per call keeps tests from sharing validator state. The first schema
	 * violation surfaces as a SAXException.
	 */
	private static void validate(Schema schema, String xml) throws Exception {
		schema.newValidator().validate(new StreamSource(new StringReader(xml)));
	}

	/**
	 * PD, VD and GVD each get a small filled-in content, and all carry CDM version 5.2.0.
	 */
	@Test
	void insuredPersonDocumentsValidateAndCarryTheirVersion() throws Exception {
		UCPersoenlicheVersichertendatenXML pd = new UCPersoenlicheVersichertendatenXML();
		pd.setCDMVERSION("5.2.0");
		pd.setVersicherter(new UCPersoenlicheVersichertendatenXML.Versicherter());
		pd.getVersicherter().setVersichertenID("X110411675");
		UCPersoenlicheVersichertendatenXML.Versicherter.Person person = new UCPersoenlicheVersichertendatenXML.Versicherter.Person();
		person.setGeburtsdatum("19700101");
		person.setGeschlecht("M");
		person.setVorname("Max");
		person.setNachname("Mustermann");
		// The country code is set on a LandType wrapper, which is then attached to the address,
		// not directly on the address.
		UCPersoenlicheVersichertendatenXML.Versicherter.Person.StrassenAdresse address = new UCPersoenlicheVersichertendatenXML.Versicherter.Person.StrassenAdresse();
		address.setPostleitzahl("12345");
		address.setOrt("Musterstadt");
		LandType land = new LandType();
		land.setWohnsitzlaendercode("D");
		address.setLand(land);
		address.setStrasse("Musterstr.");
		address.setHausnummer("1");
		person.setStrassenAdresse(address);
		pd.getVersicherter().setPerson(person);

		UCAllgemeineVersicherungsdatenXML vd = new UCAllgemeineVersicherungsdatenXML();
		vd.setCDMVERSION("5.2.0");
		vd.setVersicherter(new UCAllgemeineVersicherungsdatenXML.Versicherter());
		UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz schutz = new UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz();
		schutz.setBeginn("20200101");
		schutz.setKostentraeger(new UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz.Kostentraeger());
		schutz.getKostentraeger().setKostentraegerkennung(new BigInteger("109500969"));
		schutz.getKostentraeger().setKostentraegerlaendercode("D");
		schutz.getKostentraeger().setName("Testkasse");
		vd.getVersicherter().setVersicherungsschutz(schutz);
		UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos.ZusatzinfosGKV gkv = new UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos.ZusatzinfosGKV();
		gkv.setVersichertenart("1");
		gkv.setZusatzinfosAbrechnungGKV(new UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos.ZusatzinfosGKV.ZusatzinfosAbrechnungGKV());
		gkv.getZusatzinfosAbrechnungGKV().setWOP("72");
		vd.getVersicherter().setZusatzinfos(new UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos());
		vd.getVersicherter().getZusatzinfos().setZusatzinfosGKV(gkv);

		UCGeschuetzteVersichertendatenXML gvd = new UCGeschuetzteVersichertendatenXML();
		gvd.setCDMVERSION("5.2.0");
		gvd.setSelektivvertraege(new UCGeschuetzteVersichertendatenXML.Selektivvertraege());
		gvd.getSelektivvertraege().setAerztlich(BigInteger.ZERO);
		gvd.getSelektivvertraege().setZahnaerztlich(BigInteger.ZERO);
		gvd.setZuzahlungsstatus(new UCGeschuetzteVersichertendatenXML.Zuzahlungsstatus());
		gvd.getZuzahlungsstatus().setStatus(BigInteger.ONE);
		gvd.getZuzahlungsstatus().setGueltigBis("20261231");

		// The same two checks run for all three documents. Each document is marshalled once, so
		// validation and the version check see the same text.
		for (Object document : new Object[] { pd, vd, gvd }) {
			String xml = marshal(document);
			// The regular expression that follows replaces the whole text with its first group,
			// the value of CDM_VERSION; (?s) lets the dots run across line breaks. If the
			// attribute were missing, replaceAll would return the XML unchanged and the assertion
			// would fail.
			assertDoesNotThrow(() -> validate(vsdSchema, xml));
			// the version detection of stored data looks for this attribute
			assertEquals("5.2.0", xml.replaceAll("(?s).*CDM_VERSION=\"([^\"]*)\".*", "$1"));
		}
	}

	/**
	 * Starts from a VD that passes and then breaks the XML text in one way at a time, so each
	 * rejection can be traced to a single change.
	 */
	@Test
	void malformedInsuredPersonDocumentsAreRejected() throws Exception {
		UCAllgemeineVersicherungsdatenXML vd = new UCAllgemeineVersicherungsdatenXML();
		vd.setCDMVERSION("5.2.0");
		vd.setVersicherter(new UCAllgemeineVersicherungsdatenXML.Versicherter());
		// Beneath Versicherungsschutz only the insurer id is filled in, and the first assertion
		// shows that this sparse document still validates.
		vd.getVersicherter().setVersicherungsschutz(new UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz());
		vd.getVersicherter().getVersicherungsschutz().setKostentraeger(new UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz.Kostentraeger());
		vd.getVersicherter().getVersicherungsschutz().getKostentraeger().setKostentraegerkennung(new BigInteger("109500969"));
		String xml = marshal(vd);
		assertDoesNotThrow(() -> validate(vsdSchema, xml));

		// Replaces the numeric insurer id, which the model binds as a BigInteger, with letters;
		// validation then has to fail.
		String textualInsurerId = xml.replace(">109500969<", ">AOK<");
		assertThrows(SAXException.class, () -> validate(vsdSchema, textualInsurerId));
		// Removing the CDM_VERSION attribute must also fail validation, so the schema requires the
		// attribute.
		String withoutVersion = xml.replace("CDM_VERSION=\"5.2.0\"", "");
		assertThrows(SAXException.class, () -> validate(vsdSchema, withoutVersion));
		// a document without its Versicherter
		UCPersoenlicheVersichertendatenXML pd = new UCPersoenlicheVersichertendatenXML();
		pd.setCDMVERSION("5.2.0");
		// Marshalling runs inside the lambda, so any exception it raised would also have to be a
		// SAXException for the assertion to pass.
		assertThrows(SAXException.class, () -> validate(vsdSchema, marshal(pd)));
	}

	@Test
	void checkRecordValidatesUnlessItsTimestampIsMalformed() throws Exception {
		// The record gets version 1.0.0, a 14-digit timestamp, E set to one and three arbitrary
		// bytes for PZ. The schema accepts these bytes.
		PN pn = new PN();
		pn.setCDMVERSION("1.0.0");
		pn.setTS("20261215001500");
		pn.setE(BigInteger.ONE);
		pn.setPZ(new byte[] { 1, 2, 3 });
		String xml = marshal(pn);
		assertDoesNotThrow(() -> validate(pnSchema, xml));

		// Reads the marshalled text back through a new context to show that E comes out as the
		// number one.
		PN read = (PN) JAXBContext.newInstance(PN.class).createUnmarshaller().unmarshal(new StringReader(xml));
		assertEquals(1, read.getE().intValue());

		// A dashed date in place of the digit string is rejected, so the schema fixes the plain
		// digit form of TS.
		assertThrows(SAXException.class, () -> validate(pnSchema, xml.replace("20261215001500", "2026-12-15")));
	}
}
