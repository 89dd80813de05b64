/*
 * Checks the generated JAXB classes of the medication plan and the consent document against their
 * XSD resources. A plan is marshalled to a string, validated, unmarshalled and inspected, and
 * string edits of the same XML must then fail validation. The consent document is validated with
 * and without its version and sent through Java serialisation, the form in which the card keeps
 * it.
 */
package de.prinotor.puppetry.controller.amts;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.ws.fa.amtss.amts_document.v1.MP;
import de.dranovia.ws.fa.amtss.amts_einwilligung_document.v1.Einwilligung;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * A medication plan built like AmtsDocumentConverter.fillDataset builds it, against
 * /fa/amtss/AMTS_Document_v1_6.xsd (SchemaVersion.V1_6), and the consent document against the
 * schema EinwilligungVersion.V1_0 names.
 */
class AmtsDocumentSchemaTest {

	/**
	 * Builds the schema from a classpath resource on each call and validates the XML text. Any
	 * violation surfaces as a SAXException.
	 */
	private static void validate(String resource, String xml) throws Exception {
		Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(AmtsDocumentSchemaTest.class.getResource(resource));
		schema.newValidator().validate(new StreamSource(new StringReader(xml)));
	}

	/**
	 * The context is made for the document's own class, so the same helper marshals both plans and
	 * consent documents.
	 */
	private static String marshal(Object document) throws Exception {
		StringWriter writer = new StringWriter();
		JAXBContext.newInstance(document.getClass()).createMarshaller().marshal(document, writer);
		return writer.toString();
	}

	/**
	 * Sets only what validation needs. Optional parts such as iv stay unset, which
	 * medicationPlanValidatesAndReadsBack relies on.
	 */
	private static MP plan() throws Exception {
		// Creates the xs:dateTime values written into the plan.
		DatatypeFactory types = DatatypeFactory.newInstance();
		MP mp = new MP();
		mp.setV("026");
		mp.setAttributeU("02BD2867FB024401A590D59D94E1FFAE");
		mp.setL("de-DE");
		mp.setP(new MP.P());
		mp.getP().setEgk("X110411675");
		// In this model the birth date is a plain digit string.
		mp.getP().setB("19700101");
		mp.getP().setSd(false);
		mp.setA(new MP.A());
		mp.getA().setN("Dr. Test");
		mp.getA().setT(types.newXMLGregorianCalendar("2026-12-15T10:20:30"));
		mp.setO(new MP.O());
		mp.getO().setW(new BigDecimal("72.5"));
		mp.getO().setWd(true);
		mp.getO().setH(180);
		mp.getO().setHd(true);
		MP.U page = new MP.U();
		page.setQ("1");
		mp.getU().add(page);

		MP.S section = new MP.S();
		section.setC("411");
		MP.S.M medication = new MP.S.M();
		medication.setP(1234567);
		medication.setA("Ramipril");
		medication.setBmp(true);
		medication.setHi(false);
		medication.setIed(types.newXMLGregorianCalendar("2026-12-01T08:00:00"));
		MP.S.M.W wirkstoff = new MP.S.M.W();
		wirkstoff.setW("Ramipril");
		medication.getW().add(wirkstoff);
		// Medication and text entries share one list, and their order is kept in the XML.
		section.getMOrXOrR().add(medication);
		MP.S.X text = new MP.S.X();
		text.setT("Bei Bedarf");
		text.setBmp(false);
		text.setHi(false);
		section.getMOrXOrR().add(text);
		mp.getS().add(section);
		return mp;
	}

	@Test
	void medicationPlanValidatesAndReadsBack() throws Exception {
		String xml = marshal(plan());
		assertDoesNotThrow(() -> validate("/fa/amtss/AMTS_Document_v1_6.xsd", xml));
		// the root attribute U and the list of U elements live side by side
		assertTrue(xml.contains("U=\"02BD2867FB024401A590D59D94E1FFAE\""), xml);

		// Unmarshalling picks each list item's class from its element name, which the instanceOf
		// checks confirm in order.
		MP read = (MP) JAXBContext.newInstance(MP.class).createUnmarshaller().unmarshal(new StringReader(xml));
		assertEquals("02BD2867FB024401A590D59D94E1FFAE", read.getAttributeU());
		assertEquals(1, read.getU().size());
		// An attribute that was never set stays unset after reading rather than gaining a default.
		assertFalse(read.isSetIv());
		assertInstanceOf(MP.S.M.class, read.getS().get(0).getMOrXOrR().get(0));
		assertInstanceOf(MP.S.X.class, read.getS().get(0).getMOrXOrR().get(1));
		assertEquals(1234567, ((MP.S.M) read.getS().get(0).getMOrXOrR().get(0)).getP());
	}

	@Test
	void malformedMedicationPlansAreRejected() throws Exception {
		String xml = marshal(plan());
		// entries must say whether they belong to the printed plan
		assertThrows(SAXException.class, () -> validate("/fa/amtss/AMTS_Document_v1_6.xsd", xml.replace(" bmp=\"true\"", "")));
		// A non-numeric height fails the type check of h.
		assertThrows(SAXException.class, () -> validate("/fa/amtss/AMTS_Document_v1_6.xsd", xml.replace("h=\"180\"", "h=\"gross\"")));
		// Renaming a W element leaves an element the schema does not know.
		assertThrows(SAXException.class, () -> validate("/fa/amtss/AMTS_Document_v1_6.xsd", xml.replace("<W ", "<Q ")));
	}

	@Test
	void consentValidatesAndSurvivesJavaSerialisation() throws Exception {
		Einwilligung einwilligung = new Einwilligung();
		// The version is required: the same document without it is rejected below.
		einwilligung.setVersion("1.0.1");
		String xml = marshal(einwilligung);
		assertDoesNotThrow(() -> validate(EinwilligungVersion.V1_0.getXsdResource(), xml));
		assertThrows(SAXException.class, () -> validate(EinwilligungVersion.V1_0.getXsdResource(), marshal(new Einwilligung())));

		// the card keeps its consent Java-serialised (encodedEinwilligung)
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing throws NotSerializableException unless Einwilligung and its fields are
		// serialisable, and reading back must keep the version.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(einwilligung);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals("1.0.1", ((Einwilligung) in.readObject()).getVersion());
		}
	}
}
