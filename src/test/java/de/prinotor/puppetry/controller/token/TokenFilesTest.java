/*
 * Loads the shipped TB-Auth configuration into a fresh temporary directory before each test and
 * checks the WS-Trust token files that PassiveClientSignIn reads for each token method. Tokens are
 * marshalled with JAXB and parsed back into a namespace-aware DOM, so each check sees the same XML
 * a client would receive. The enveloped SAML signature is then verified with the Apache XML
 * Security library. Request objects are unmarshalled from hand-built WS-Trust XML to check when
 * issue, renew, cancel and passive sign-in requests are refused.
 */
package de.prinotor.puppetry.controller.token;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.TBAuthConfiguration;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.oasis_open.docs.ws_sx.ws_trust._200512.ObjectFactory;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.activeRequestor.STS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The tokens of the shipped TB-Auth configuration (conf/user/TBAUTH, copied) as PassiveClientSignIn
 * reads them, and the rules by which the token requests are refused.
 */
class TokenFilesTest {

	private static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";
	/**
	 * The literal Z and the UTC zone make an Instant format as UTC with milliseconds. For example,
	 * Instant.EPOCH becomes 1970-01-01T00:00:00.000Z. The zone is required, because an Instant has
	 * no calendar fields of its own.
	 */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);

	/**
	 * JUnit makes a new directory for each test, so a token file deleted in one test is still
	 * present in the others.
	 */
	@TempDir
	Path work;

	private PassiveClientSignIn tokens;

	@BeforeEach
	void loadShippedConfiguration() throws Exception {
		// This must run before ConfigurationManager loads, so that the configuration is read from
		// the copy in the work directory.
		ShippedConfiguration.use(work);
		TBAuthConfiguration configuration = ConfigurationManager.getInstance().loadPuppetryConfig().getTbAuthConfiguration();
		tokens = new PassiveClientSignIn(ConfigurationManager.getInstance(), configuration);
	}

	@AfterEach
	void removeLicence() throws Exception {
		// Undoes the use call, so that later test classes do not read a directory JUnit has
		// already removed.
		ShippedConfiguration.forget();
	}

	/** The token as it goes over the wire: marshalled by JAXB and parsed again. */
	private static Document onTheWire(RequestSecurityTokenResponseType token) throws Exception {
		StringWriter xml = new StringWriter();
		// The response type is not a root element, so it is wrapped in the JAXBElement the
		// ObjectFactory creates before marshalling.
		JAXBContext.newInstance(ObjectFactory.class).createMarshaller()
				.marshal(new ObjectFactory().createRequestSecurityTokenResponse(token), xml);
		return parse(xml.toString());
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// DocumentBuilderFactory is not namespace-aware by default, and without this every
		// getElementsByTagNameNS lookup below would find nothing.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Verifies the enveloped signature of the (first) SAML assertion with the certificate it carries. */
	static boolean assertionSignatureVerifies(Document document) throws Exception {
		// Apache XML Security must be initialised before an XMLSignature is built.
		org.apache.xml.security.Init.init();
		Element assertion = (Element) document.getElementsByTagNameNS(SAML2, "Assertion").item(0);
		// A parser without a schema does not treat ID as an identifier. Without this line, the
		// signature's same-document reference to the assertion could not be resolved.
		assertion.setIdAttribute("ID", true);
		XMLSignature signature = new XMLSignature(
				(Element) assertion.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0), "");
		// This checks only that the assertion matches the key in its own KeyInfo; it says nothing
		// about who issued that certificate.
		return signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate());
	}

	@Test
	void issuedAndRenewedTokensAreSignedAssertionsAndCancelConfirms() throws Exception {
		// Issue, renew and sign each return a token that must carry a signed assertion.
		for (ConMethod method : new ConMethod[] { ConMethod.ISSUE_TOKEN, ConMethod.RENEW_TOKEN, ConMethod.SIGN_TOKEN }) {
			Document token = onTheWire(tokens.readToken(method));
			assertTrue(assertionSignatureVerifies(token), method.name());
		}
		Document tampered = onTheWire(tokens.readToken(ConMethod.ISSUE_TOKEN));
		// Changing the subject after signing must break the signature, which shows the check
		// really covers the assertion's content.
		tampered.getElementsByTagNameNS(SAML2, "NameID").item(0).setTextContent("urn:someone:else");
		assertFalse(assertionSignatureVerifies(tampered));

		Document cancelled = onTheWire(tokens.readToken(ConMethod.CANCEL_TOKEN));
		// A cancel answer carries no assertion, only a single RequestedTokenCancelled
		// confirmation.
		assertEquals(1, cancelled.getElementsByTagNameNS(Namespaces.trustNs, "RequestedTokenCancelled").getLength());
	}

	@Test
	void signInPagePostsTheTokenCollectionToTheReplyAddress() throws Exception {
		String page = tokens.buildSignInResponse("wsignin1.0", "https://app.test/back?a=1&b=2", "ctx-1", "urn:realm");

		// The ampersand in the reply address has to appear as &amp; inside the form attribute.
		assertTrue(page.contains("action=\"https://app.test/back?a=1&amp;b=2\""), page);
		assertTrue(page.contains("name=\"wctx\" value=\"ctx-1\""), page);
		// The capture stops at the first quote. This works because quotes inside the escaped token
		// XML appear as &quot;.
		Matcher wresult = Pattern.compile("name=\"wresult\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(wresult.find(), page);
		// The attribute value is XML-escaped, so it is unescaped back into the token collection
		// before parsing.
		Document result = parse(StringEscapeUtils.unescapeXml(wresult.group(1)));
		assertEquals("RequestSecurityTokenResponseCollection", result.getDocumentElement().getLocalName());
		assertTrue(assertionSignatureVerifies(result));
	}

	@Test
	void tokenFileThatCannotBeReadIsACardError() throws IOException {
		// Only the cancel token's file is removed, so only CANCEL_TOKEN can no longer be read.
		Files.delete(work.resolve("conf/user/TBAUTH/assertions/cancelledToken.xml"));
		ConnectorException error = assertThrows(ConnectorException.class, () -> tokens.readToken(ConMethod.CANCEL_TOKEN));
		assertEquals(ConError.E101_CARD_ERRROR, error.getError());
		// SIGN_OUT has no token file, and the test expects an IllegalArgumentException for it
		// rather than a card error.
		assertThrows(IllegalArgumentException.class, () -> tokens.readToken(ConMethod.SIGN_OUT));
	}

	private static SecurityTokenRequest request(String content) throws Exception {
		// The context is built from the classes listed in STS's @XmlSeeAlso, so it knows both the
		// WS-Trust types and the tbauth elements in the request.
		JAXBContext context = JAXBContext.newInstance(STS.class.getAnnotation(XmlSeeAlso.class).value());
		String xml = "<wst:RequestSecurityToken xmlns:wst=\"" + Namespaces.trustNs + "\" xmlns:wsu=\"" + Namespaces.utilityNs
				+ "\" xmlns:tb=\"" + Namespaces.tbauthNs + "\">" + content
				+ "<tb:mandantId>m1</tb:mandantId><tb:clientSystemId>cs1</tb:clientSystemId>"
				+ "<tb:workplaceId>wp1</tb:workplaceId><tb:iccsn>80276001011699900001</tb:iccsn></wst:RequestSecurityToken>";
		// Unmarshalling with a declared type lets the RequestSecurityToken root element be read
		// without being registered as a root. The fixed mandant, client system, workplace and card
		// elements follow whatever content the test passes in.
		return new SecurityTokenRequest(context.createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(xml)), RequestSecurityTokenType.class).getValue());
	}

	private static String lifetime(Instant created) {
		return "<wst:Lifetime><wsu:Created>" + TIMESTAMP.format(created) + "</wsu:Created></wst:Lifetime>";
	}

	private static String requestType(String type) {
		// For example, requestType("Renew") yields the trust namespace followed by /Renew.
		return "<wst:RequestType>" + Namespaces.trustNs + "/" + type + "</wst:RequestType>";
	}

	@Test
	void requestsWithStaleTimesOrUnknownTokensAreRefused() throws Exception {
		// A valid issue request names the audience urn:realm, a lifetime created now, the Issue
		// request type and a UseKey element.
		String issue = "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><saml:Audience xmlns:saml=\""
				+ SAML2 + "\">urn:realm</saml:Audience></wsp:AppliesTo>" + lifetime(Instant.now()) + requestType("Issue")
				+ "<wst:UseKey/>";
		// the timestamps are UTC whatever the host's zone is
		TimeZone zone = TimeZone.getDefault();
		try {
			// This zone is fourteen hours ahead of UTC, so reading the timestamp as local time
			// would move it far outside any accepted window.
			TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
			assertDoesNotThrow(() -> request(issue).validateIssue());
		} finally {
			TimeZone.setDefault(zone);
		}
		// The same request without UseKey is refused.
		assertThrows(BadRequestException.class, () -> request(issue.replace("<wst:UseKey/>", "")).validateIssue());

		// A creation time one hour old is stale.
		String stale = lifetime(Instant.now().minusSeconds(3600));
		String renew = stale + requestType("Renew") + "<wst:RenewTarget><x:t xmlns:x=\"urn:x\"/></wst:RenewTarget>";
		assertThrows(ExpiredDataException.class, () -> request(renew).validateRenew());
		// With no Lifetime at all, the renew request is accepted, so the age check applies only
		// when a Created time is given.
		assertDoesNotThrow(() -> request(renew.replace(stale, "")).validateRenew());
		// An unknown TokenType is refused, and the fault carries the local name BadRequest.
		BadRequestException unknownToken = assertThrows(BadRequestException.class, () -> request(
				"<wst:TokenType>urn:unknown:token</wst:TokenType>" + requestType("Renew") + "<wst:RenewTarget><x:t xmlns:x=\"urn:x\"/></wst:RenewTarget>")
						.validateRenew());
		assertEquals("BadRequest", unknownToken.getFaultName().getLocalPart());

		// A cancel request needs a CancelTarget, and it must also have the Cancel request type.
		assertThrows(BadRequestException.class, () -> request(requestType("Cancel")).validateCancel());
		assertThrows(BadRequestException.class, () -> request(requestType("Issue") + "<wst:CancelTarget><x:t xmlns:x=\"urn:x\"/></wst:CancelTarget>").validateCancel());

		// The sign-in timestamp is two minutes old, which the test expects to be already too old.
		PassiveRequest signIn = new PassiveRequest("wsignin1.0", TIMESTAMP.format(Instant.now().minusSeconds(120)), null,
				"urn:realm", "https://app.test/back", "mandantId=m1:clientSystemId=cs1:workplaceId=wp1:iccsn=1");
		assertEquals(ConMethod.SIGN_IN, signIn.resolveConMethod());
		assertThrows(ExpiredDataException.class, signIn::validateSignIn);
		// Any wa value other than a known action, such as wsignup, cannot be mapped to a
		// ConMethod.
		assertThrows(BadRequestException.class, () -> new PassiveRequest("wsignup", null, null, null, null, null).resolveConMethod());
	}
}
