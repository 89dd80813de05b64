/*
 * Checks the WS-Trust token request three ways. First, a sample RequestSecurityToken is
 * unmarshalled with the JAXB context of the STS port, and its open content list is inspected.
 * Second, SOAP envelopes are validated against the ws-trust SOAP schema from the classpath. Third,
 * the LocalIdpService client is built from its WSDL. The first two checks share the RST sample,
 * and envelope wraps a body in a SOAP envelope whose addressing Action header names an Issue
 * request.
 */
package org.oasis_open.docs.ws_sx.ws_trust._200512;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.oasis_open.docs.ws_sx.ws_trust._200512.localidpservice.LocalIdpService;
import org.oasis_open.docs.ws_sx.ws_trust._200512.activeRequestor.STS;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws._2004._09.policy.AppliesTo;

/**
 * The STS request as the endpoints read it and as the schema validation handler checks it.
 */
class TrustSchemaTest {

	/**
	 * The child order matters because the first test reads the content list by index: AppliesTo,
	 * Lifetime, TokenType, RequestType, then mandantId from a foreign namespace.
	 */
	private static final String RST = "<wst:RequestSecurityToken xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\""
			+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
			+ "<saml:Audience xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">urn:x</saml:Audience></wsp:AppliesTo>"
			+ "<wst:Lifetime><wsu:Created>2026-01-02T03:04:05Z</wsu:Created></wst:Lifetime>"
			+ "<wst:TokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0</wst:TokenType>"
			+ "<wst:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</wst:RequestType>"
			+ "<tb:mandantId xmlns:tb=\"http://ws.dranovia.de/conn/tbauth/201612\">m1</tb:mandantId>"
			+ "</wst:RequestSecurityToken>";

	/**
	 * The body is placed into the envelope verbatim, without escaping, so it must already be
	 * well-formed XML.
	 */
	private static String envelope(String body) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>"
				+ "<wsa:Action xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
				+ "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</wsa:Action>"
				+ "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	@Test
	void requestContentIsReadAsTheEndpointsLookItUp() throws Exception {
		// the port's JAXB context: the classes the PortType names in @XmlSeeAlso
		JAXBContext context = JAXBContext.newInstance(STS.class.getAnnotation(XmlSeeAlso.class).value());
		// The overload that takes a declared type returns a JAXBElement even when the root element
		// is not registered, and getValue unwraps it to the bound object.
		RequestSecurityTokenType rst = context.createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(RST)), RequestSecurityTokenType.class).getValue();
		List<Object> any = rst.getAny();

		assertTrue(any.get(0) instanceof AppliesTo);
		// AppliesTo is bound to a class, but the Audience inside it is not, so it stays a DOM
		// Element.
		assertTrue(((AppliesTo) any.get(0)).getAny().get(0) instanceof Element);
		// Lifetime arrives wrapped in a JAXBElement, so its declared type and value are checked
		// separately.
		JAXBElement<?> lifetime = (JAXBElement<?>) any.get(1);
		assertEquals(LifetimeType.class, lifetime.getDeclaredType());
		assertEquals("2026-01-02T03:04:05Z", ((LifetimeType) lifetime.getValue()).getCreated().getValue());
		assertEquals("TokenType", ((JAXBElement<?>) any.get(2)).getName().getLocalPart());
		// Index 3, RequestType, is skipped. The mandantId at index 4 is unknown to the context, so
		// it remains an Element whose text content is m1.
		assertEquals("m1", ((Element) any.get(4)).getTextContent());
	}

	@Test
	void soapSchemaAcceptsARequestAndRejectsAnotherBody() throws Exception {
		URL schema = TrustSchemaTest.class.getResource("/ext/ws-trust-1.3_SOAP.xsd");
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator();

		// The well-formed request has to pass; any validation error would throw and fail the test.
		validator.validate(new StreamSource(new StringReader(envelope(RST))));
		// a Lifetime whose Created is not a single timestamp text is malformed
		String malformed = RST.replace("<wsu:Created>2026-01-02T03:04:05Z</wsu:Created>",
				"<wsu:Created><x/></wsu:Created>");
		// The same validator is reused. Replacing the timestamp text with a child element must
		// make validation fail.
		assertThrows(SAXException.class, () -> validator.validate(new StreamSource(new StringReader(envelope(malformed)))));
		// An envelope whose body holds only an Issue element, instead of a token request, must
		// also be rejected.
		assertThrows(SAXException.class, () -> validator.validate(new StreamSource(new StringReader(
				envelope("<wst:Issue xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\"/>")))));
	}

	@Test
	void serviceFindsItsWsdlOnTheClasspath() {
		// A non-null location means the generated service found its WSDL on the classpath, and
		// building the transport port from it must succeed.
		assertNotNull(LocalIdpService.WSDL_LOCATION);
		assertNotNull(new LocalIdpService().getTransportPort());
	}
}
