/*
 * Checks that requests marshalled into SOAP envelopes pass the service schemas loaded from the
 * classpath, and that broken ones fail with a SAXException. toSoap marshals a payload into the
 * body of a new SOAP message and serializes the whole envelope. validate checks those bytes
 * against the named schema, so each schema must cover the envelope too. signDocument builds a
 * fresh valid request on every call, so each case can break its own copy.
 */
package de.dranovia.ws.conn.signatureservice;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.SignDocument;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A SignDocument request, put into a SOAP envelope as the generated client does, must pass the
 * schema that the signature service validates its requests against; a malformed one must not.
 * The same for an EncryptDocument request and the encryption service's schema.
 */
class SignatureServiceSoapSchemaTest {

	/**
	 * The signature service namespace, used to put an unknown element into it.
	 */
	private static final String SIG_NS = "http://ws.dranovia.de/conn/SignatureService/v7.4";

	@Test
	void signDocumentRequestValidates() throws Exception {
		byte[] message = toSoap(signDocument());

		assertDoesNotThrow(() -> validate(message, "/conn/SignatureService_SOAP.xsd"));
	}

	@Test
	void malformedSignDocumentRequestIsRejected() throws Exception {
		// without the card handle
		SignDocument noCardHandle = signDocument();
		// Each broken request starts from its own signDocument, so every case carries exactly one
		// defect.
		noCardHandle.setCardHandle(null);
		// a SignRequest without its document
		SignDocument noDocument = signDocument();
		noDocument.getSignRequest().get(0).setDocument(null);
		// an element the service does not know in the body
		SOAPMessage unknown = MessageFactory.newInstance().createMessage();
		// The schema has no SignDocuments element, so this body alone makes the envelope invalid.
		unknown.getSOAPBody().addChildElement("SignDocuments", "SIG", SIG_NS);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		unknown.writeTo(out);

		assertThrows(SAXException.class, () -> validate(toSoap(noCardHandle), "/conn/SignatureService_SOAP.xsd"));
		assertThrows(SAXException.class, () -> validate(toSoap(noDocument), "/conn/SignatureService_SOAP.xsd"));
		assertThrows(SAXException.class, () -> validate(out.toByteArray(), "/conn/SignatureService_SOAP.xsd"));
	}

	@Test
	void encryptDocumentRequestValidatesOnlyWithItsRecipients() throws Exception {
		// built as the S/MIME cipher builds it
		EncryptDocument.RecipientKeys recipients = new EncryptDocument.RecipientKeys();
		recipients.setCertificate(List.of(new byte[] { 0x30, 0x00 }));
		EncryptDocument encryptDocument = new EncryptDocument();
		encryptDocument.setContext(new ContextType("Mandant1", "CS1", "AP1", null));
		encryptDocument.setOptionalInputs(new EncryptDocument.OptionalInputs("urn:ietf:rfc:5652", null, null));
		encryptDocument.setRecipientKeys(recipients);
		encryptDocument.setDocument(new de.dranovia.ws.conn.connectorcommon.v5.DocumentType()
				.withBase64Data(new Base64Data("Hallo".getBytes(), "urn:ietf:rfc:5652")));
		// The envelope is serialized before the recipients are removed, so message holds the valid
		// form and the later toSoap call builds the invalid one.
		byte[] message = toSoap(encryptDocument);
		encryptDocument.setRecipientKeys(null);

		assertDoesNotThrow(() -> validate(message, "/conn/EncryptionService_SOAP.xsd"));
		assertThrows(SAXException.class, () -> validate(toSoap(encryptDocument), "/conn/EncryptionService_SOAP.xsd"));
	}

	private static SignDocument signDocument() {
		DocumentType document = new DocumentType()
				.withBase64Data(new Base64Data("Hallo".getBytes(), "text/plain"))
				.withID("Doc1");
		SignRequest.OptionalInputs optionalInputs = new SignRequest.OptionalInputs();
		optionalInputs.setSignatureType("urn:ietf:rfc:5652");
		optionalInputs.setIncludeEContent(true);

		SignDocument signDocument = new SignDocument();
		signDocument.setContext(new ContextType("Mandant1", "CS1", "AP1", null));
		signDocument.setCardHandle("SMC-B-1");
		signDocument.setTvMode("NONE");
		signDocument.setJobNumber("PUP-001");
		// List.of gives an immutable list, but its SignRequest element can still be changed, which
		// the missing-document case relies on.
		signDocument.setSignRequest(List.of(new SignRequest(optionalInputs, document, true, "Req1")));
		return signDocument;
	}

	private static byte[] toSoap(Object payload) throws Exception {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		// The context is built from the payload's class alone, and the payload is marshalled
		// straight into the SOAP body node.
		JAXBContext.newInstance(payload.getClass()).createMarshaller().marshal(payload, message.getSOAPBody());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	private static void validate(byte[] message, String schemaResource) throws Exception {
		Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(SignatureServiceSoapSchemaTest.class.getResource(schemaResource));
		// An invalid message throws a SAXException, which the assertThrows calls expect; a valid
		// one returns normally.
		schema.newValidator().validate(new StreamSource(new ByteArrayInputStream(message)));
	}
}
