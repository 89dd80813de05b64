/*
 * Starts the connector server on a free loopback port with one client whose SMC-B is plugged into
 * a connected terminal, then talks to it over plain HTTP. call assembles SOAP envelopes with
 * WS-Addressing and WS-Security headers as text and parses the answers into namespace-aware DOM
 * documents. Signed SAML assertions in those answers are checked with Apache XML Security. The
 * tests cover issue, renew, cancel and refusals at the active-client service, the local IdP
 * service, indented security headers, the passive sign-in at /idp, and the REST endpoint that
 * chooses token files. Setup saves the configuration before the controller is built, and teardown
 * stops the server and clears the JVM-wide Jetty server.
 */
package de.prinotor.puppetry.connector.tbauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.ConnectorServer;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.TBAuthConfiguration;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.prinotor.puppetry.rest.TBAuthConfigEndpoint;
import de.prinotor.puppetry.sds.ConnectorServiceDirectoryHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.eclipse.jetty.http.spi.JettyHttpServerProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The two STS endpoints and the passive sign-in at /idp as ConnectorServer publishes them (the STS
 * validated against /ext/ws-trust-1.3_SOAP.xsd), for a client whose SMC-B is plugged.
 */
class TbAuthEndpointsTest {

	/**
	 * Serial number of the configured SMC-B. Requests name it in tb:iccsn, and setup finds the
	 * card by it.
	 */
	private static final String ICCSN = "80276001011699900001";
	private static final String TRUST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	private static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";
	/**
	 * Millisecond UTC timestamps with a literal Z. The zone is required, because an Instant has no
	 * calendar fields of its own to format.
	 */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);

	@TempDir
	Path work;

	private PuppetryController controller;
	private ConnectorServer server;
	private String base;
	private String idp;
	/**
	 * One client is reused for every request of a test.
	 */
	private final HttpClient http = HttpClient.newHttpClient();

	@BeforeEach
	void startEndpoints() throws Exception {
		ShippedConfiguration.use(work);
		PuppetryConfig config = ConfigurationManager.getInstance().loadPuppetryConfig();
		Terminal terminal = Terminal.createPersistentTerminal(new Terminal());
		terminal.setCtId("CT-1");
		// The ids m1, cs1 and wp1 are the ones call appends to every request body.
		Client client = Client.createPersistentClient(new Client());
		client.setPrincipalId("m1");
		client.setClientSystemId("cs1");
		client.setWorkplaceId("wp1");
		client.addTerminal(terminal);
		config.addClient(client);
		SMCB smcb = SMCB.createPersistentSMCB();
		smcb.setIccsn(ICCSN);
		// Here the card is only registered in the configuration; it is plugged into slot 1 once
		// the controller exists.
		config.addSmcb(smcb);
		// plain HTTP on a free port, offline: the KOM-LE mail and directory servers stay down
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			config.getConnectorConfig().setPort(free.getLocalPort());
		}
		config.getConnectorConfig().setOnline(false);
		// base is the root for the STS paths and the wsa:To header; idp is the sign-in address.
		base = "http://127.0.0.1:" + config.getConnectorConfig().getPort();
		idp = base + "/idp";
		// Saved before the controller is built. The card is then fetched from
		// controller.getConfig() by ICCSN, so it has to be in the configuration the controller
		// holds.
		ConfigurationManager.getInstance().save(config);

		// The licence is taken from the licence manager for the shipped product, and no callback
		// is passed.
		controller = new PuppetryController(
				new PuppetryInfo("test", LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT)), null);
		RuntimeTerminal runtimeTerminal = controller.getConnector().findTerminalById(client.getId(), terminal.getId()).get();
		runtimeTerminal.getRuntimeConfig().setConnected(true);
		// findFirst().get() throws NoSuchElementException if no SMC-B with ICCSN is in the
		// controller's configuration, which stops setup early.
		runtimeTerminal.addCard(1, controller.getConfig().getSmcbs().stream().filter(c -> ICCSN.equals(c.getIccsn())).findFirst().get());

		// The service directory handler is built on the same controller as the server.
		server = new ConnectorServer(controller, new ConnectorServiceDirectoryHandler(controller));
		server.start();
	}

	@AfterEach
	void stopEndpoints() throws Exception {
		server.stop();
		// ConnectorServer hands its Jetty server to the JVM-wide HTTP server provider; later publishers need their own
		JettyHttpServerProvider.setServer(null);
		ShippedConfiguration.forget();
	}

	/**
	 * Wraps a WS-Trust RequestSecurityToken in a SOAP 1.1 envelope and posts it to base plus path,
	 * with a new random MessageID each time. The security string goes verbatim into wsse:Security.
	 * The body goes before the fixed mandantId, clientSystemId and workplaceId, so a body with its
	 * own tb:mandantId places it ahead of the fixed one.
	 */
	private Document call(String path, String operation, String security, String body) throws Exception {
		String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\""
				+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
				+ " xmlns:wst=\"" + TRUST + "\" xmlns:tb=\"http://ws.dranovia.de/conn/tbauth/201612\"><s:Header>"
				+ "<wsa:Action>" + TRUST + "/RST/" + operation + "</wsa:Action><wsa:MessageID>urn:uuid:" + UUID.randomUUID()
				+ "</wsa:MessageID><wsa:To>" + base + path + "</wsa:To><wsa:ReplyTo><wsa:Address>"
				+ "http://www.w3.org/2005/08/addressing/anonymous</wsa:Address></wsa:ReplyTo>"
				+ "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ security + "</wsse:Security></s:Header><s:Body><wst:RequestSecurityToken>" + body
				+ "<tb:mandantId>m1</tb:mandantId><tb:clientSystemId>cs1</tb:clientSystemId><tb:workplaceId>wp1</tb:workplaceId>"
				+ "</wst:RequestSecurityToken></s:Body></s:Envelope>";
		// The SOAPAction header repeats the WS-Addressing action in double quotes: TRUST followed
		// by /RST/Issue when operation is Issue.
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"" + TRUST + "/RST/" + operation + "\"")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
		// The body is parsed whatever the status code, because BodyHandlers.ofString does not
		// throw on an error status. Fault answers therefore come back as documents too.
		return parse(response.body());
	}

	private static Document parse(String xml) throws Exception {
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups; without it they
		// find nothing.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Returns whether the first SAML assertion's enveloped signature matches, checked with the
	 * certificate carried in that signature's own KeyInfo. It throws if the document holds no
	 * assertion.
	 */
	private static boolean assertionSignatureVerifies(Document document) throws Exception {
		org.apache.xml.security.Init.init();
		Element assertion = (Element) document.getElementsByTagNameNS(SAML2, "Assertion").item(0);
		// A DOM built without a schema knows no ID attributes. Marking ID lets the signature's
		// fragment reference resolve to the assertion element.
		assertion.setIdAttribute("ID", true);
		XMLSignature signature = new XMLSignature(
				(Element) assertion.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0), "");
		return signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate());
	}

	/**
	 * The SOAP 1.1 faultcode element has no namespace, hence the plain lookup. A response without
	 * a fault makes item(0) null and throws.
	 */
	private static String faultCode(Document response) {
		return response.getElementsByTagName("faultcode").item(0).getTextContent();
	}

	private static String now() {
		return TIMESTAMP.format(Instant.now());
	}

	/**
	 * Only Created is given; callers fill in the time from now().
	 */
	private static final String TIMESTAMP_HEADER = "<wsu:Timestamp><wsu:Created>%s</wsu:Created></wsu:Timestamp>";
	/**
	 * The renew and cancel requests both target this fixed token address.
	 */
	private static final String TARGET = "<wsa:EndpointReference><wsa:Address>urn:token</wsa:Address></wsa:EndpointReference>";

	/**
	 * Issues a token, renews and then cancels it, and afterwards sends five requests the service
	 * must refuse.
	 */
	@Test
	void activeClientIsIssuedASignedTokenThatItRenewsAndCancels() throws Exception {
		// This header, with its Created time taken once, is reused by every call in the test.
		String security = String.format(TIMESTAMP_HEADER, now());
		// The issue body names the audience urn:realm, a lifetime created now, the Issue request
		// type and an empty UseKey. Each caller appends the iccsn.
		String issue = "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><saml:Audience xmlns:saml=\""
				+ SAML2 + "\">urn:realm</saml:Audience></wsp:AppliesTo><wst:Lifetime><wsu:Created>" + now()
				+ "</wsu:Created></wst:Lifetime><wst:RequestType>" + TRUST + "/Issue</wst:RequestType><wst:UseKey/>";
		Document issued = call("/iidpauthactiveclientservice", "Issue", security, issue + "<tb:iccsn>" + ICCSN + "</tb:iccsn>");
		// A successful issue answers with exactly one RequestSecurityTokenResponseCollection.
		assertEquals(1, issued.getElementsByTagNameNS(TRUST, "RequestSecurityTokenResponseCollection").getLength());
		assertTrue(assertionSignatureVerifies(issued));

		Document renewed = call("/iidpauthactiveclientservice", "Renew", security,
				"<wst:RequestType>" + TRUST + "/Renew</wst:RequestType><wst:RenewTarget>" + TARGET + "</wst:RenewTarget>");
		assertTrue(assertionSignatureVerifies(renewed));

		Document cancelled = call("/iidpauthactiveclientservice", "Cancel", security,
				"<wst:RequestType>" + TRUST + "/Cancel</wst:RequestType><wst:CancelTarget>" + TARGET + "</wst:CancelTarget>");
		// Cancel answers with RequestedTokenCancelled rather than a new assertion.
		assertEquals(1, cancelled.getElementsByTagNameNS(TRUST, "RequestedTokenCancelled").getLength());

		// refused: an expired lifetime, a card that is not plugged, a missing WS-Security timestamp, a body the schema rejects
		Document expired = call("/iidpauthactiveclientservice", "Renew", security, "<wst:Lifetime><wsu:Created>"
				+ TIMESTAMP.format(Instant.now().minusSeconds(3600)) + "</wsu:Created></wst:Lifetime><wst:RequestType>" + TRUST
				+ "/Renew</wst:RequestType><wst:RenewTarget>" + TARGET + "</wst:RenewTarget>");
		// A lifetime created an hour before now leads to ExpiredData. Only the local part of the
		// fault code is compared, through endsWith, so its prefix does not matter.
		assertTrue(faultCode(expired).endsWith(":ExpiredData"), faultCode(expired));
		Document unknownMandant = call("/iidpauthactiveclientservice", "Renew", security, "<tb:mandantId>m9</tb:mandantId><wst:RequestType>"
				+ TRUST + "/Renew</wst:RequestType><wst:RenewTarget>" + TARGET + "</wst:RenewTarget>");
		// The body's m9 comes before the m1 that call appends, and the request is refused with
		// code 4004.
		assertTrue(faultCode(unknownMandant).endsWith(":4004"), faultCode(unknownMandant));
		Document unknownCard = call("/iidpauthactiveclientservice", "Issue", security, issue + "<tb:iccsn>80276000000000000000</tb:iccsn>");
		// An ICCSN of a card that is not plugged gives 4008, and the answer's WS-Addressing Action
		// names that fault as well.
		assertTrue(faultCode(unknownCard).endsWith(":4008"), faultCode(unknownCard));
		assertEquals("http://ws.dranovia.de/conn/tbauth/201612/fault/4008",
				unknownCard.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Action").item(0).getTextContent());
		// An empty security string leaves wsse:Security without a Timestamp.
		Document noTimestamp = call("/iidpauthactiveclientservice", "Issue", "", issue + "<tb:iccsn>" + ICCSN + "</tb:iccsn>");
		assertTrue(faultCode(noTimestamp).endsWith(":BadRequest"), faultCode(noTimestamp));
		// An element inside Created is rejected by the schema. The refusal carries code 4000 in
		// the error namespace, which this check reads instead of faultcode.
		Document malformed = call("/iidpauthactiveclientservice", "Issue", security, "<wst:Lifetime><wsu:Created><x/></wsu:Created></wst:Lifetime>");
		assertEquals("4000", malformed.getElementsByTagNameNS("http://ws.dranovia.de/tel/error/v2.0", "Code").item(0).getTextContent());
	}

	/**
	 * The local IdP signs an assertion the client sends inside wsse:Security. No timestamp is sent
	 * here, and a request without the assertion is refused.
	 */
	@Test
	void localIdpSignsForAClientThatShowsAnAssertion() throws Exception {
		String assertion = "<saml2:Assertion xmlns:saml2=\"" + SAML2 + "\" ID=\"_a\" Version=\"2.0\" IssueInstant=\"" + now()
				+ "\"><saml2:Issuer>urn:client</saml2:Issuer></saml2:Assertion>";
		String body = "<wst:RequestType>" + TRUST + "/Issue</wst:RequestType><tb:iccsn>" + ICCSN + "</tb:iccsn>";
		Document signed = call("/ilocalidpservice", "Issue", assertion, body);
		assertTrue(assertionSignatureVerifies(signed));

		Document withoutAssertion = call("/ilocalidpservice", "Issue", "", body);
		assertTrue(faultCode(withoutAssertion).endsWith(":BadRequest"), faultCode(withoutAssertion));
	}

	/**
	 * Whitespace text around the header elements must not break either service.
	 */
	@Test
	void indentedSecurityHeaderIsAcceptedByBothStsServices() throws Exception {
		// Newlines and spaces sit before, inside and after the Timestamp, so Security has text
		// children besides the element.
		String timestamp = "\n    <wsu:Timestamp>\n      <wsu:Created>" + now() + "</wsu:Created>\n    </wsu:Timestamp>\n  ";
		Document renewed = call("/iidpauthactiveclientservice", "Renew", timestamp,
				"<wst:RequestType>" + TRUST + "/Renew</wst:RequestType><wst:RenewTarget>" + TARGET + "</wst:RenewTarget>");
		// The document's text serves as the assertion message, so a fault's content is shown if
		// this fails.
		assertEquals(0, renewed.getElementsByTagName("faultcode").getLength(), renewed.getDocumentElement().getTextContent());
		assertTrue(assertionSignatureVerifies(renewed));

		// The client assertion is surrounded by whitespace in the same way.
		String assertion = "\n    <saml2:Assertion xmlns:saml2=\"" + SAML2 + "\" ID=\"_a\" Version=\"2.0\" IssueInstant=\"" + now()
				+ "\"><saml2:Issuer>urn:client</saml2:Issuer></saml2:Assertion>\n  ";
		Document signed = call("/ilocalidpservice", "Issue", assertion,
				"<wst:RequestType>" + TRUST + "/Issue</wst:RequestType><tb:iccsn>" + ICCSN + "</tb:iccsn>");
		assertEquals(0, signed.getElementsByTagName("faultcode").getLength(), signed.getDocumentElement().getTextContent());
		assertTrue(assertionSignatureVerifies(signed));
	}

	/** GET with the context as a cookie, or POST with it as a form field. */
	private String signIn(String wct, boolean post) throws Exception {
		// wct carries the client's time and is checked like a lifetime, as the expired case in the
		// passive test shows. The realm, wctx c1 and the reply address are fixed.
		String query = "wa=wsignin1.0&wct=" + URLEncoder.encode(wct, StandardCharsets.UTF_8) + "&wtrealm=urn:realm&wctx=c1&wreply="
				+ URLEncoder.encode("https://app.test/back", StandardCharsets.UTF_8);
		// The context joins key=value pairs with colons. In the cookie it is wrapped in double
		// quotes; in the form it is URL-encoded.
		String context = "mandantId=m1:clientSystemId=cs1:workplaceId=wp1:iccsn=" + ICCSN;
		HttpRequest request = post
				? HttpRequest.newBuilder(URI.create(idp)).header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(query + "&context=" + URLEncoder.encode(context, StandardCharsets.UTF_8))).build()
				: HttpRequest.newBuilder(URI.create(idp + "?" + query)).header("Cookie", "context=\"" + context + "\"").build();
		HttpResponse<String> page = http.send(request, HttpResponse.BodyHandlers.ofString());
		// Status 200 is expected even when sign-in is refused; the fault then travels inside
		// wresult.
		assertEquals(200, page.statusCode(), page.body());
		// The capture stops at the first double quote, so the value must arrive attribute-escaped.
		// unescapeXml turns the entities back into the XML of the result.
		Matcher wresult = Pattern.compile("name=\"wresult\" value=\"([^\"]*)\"").matcher(page.body());
		assertTrue(wresult.find(), page.body());
		return StringEscapeUtils.unescapeXml(wresult.group(1));
	}

	@Test
	void passiveClientSignsInThroughIdp() throws Exception {
		// Both GET with the cookie and POST with the form field must yield a signed assertion.
		assertTrue(assertionSignatureVerifies(parse(signIn(now(), false))));
		assertTrue(assertionSignatureVerifies(parse(signIn(now(), true))));

		Document refused = parse(signIn(TIMESTAMP.format(Instant.now().minusSeconds(3600)), false));
		// For a wct one hour old, the wresult's root element is a SOAP Fault instead of a token.
		assertEquals("Fault", refused.getDocumentElement().getLocalName());
		assertTrue(refused.getElementsByTagName("faultcode").item(0).getTextContent().endsWith(":ExpiredData"));
	}

	@Test
	void restEndpointListsTheTokenFilesAndSavesTheChosenOnes() throws Exception {
		TBAuthConfigEndpoint rest = new TBAuthConfigEndpoint(controller);
		String cancelled = "user/TBAUTH/assertions/cancelledToken.xml";
		// listTokens maps a token's relative path to a label: the file name without .xml, followed
		// by the first path segment in brackets.
		assertEquals("cancelledToken (user)", rest.listTokens().get(cancelled));

		// Only the issue identity assertion is chosen; the other four settings stay null.
		rest.saveConfiguration(new TBAuthConfiguration(cancelled, null, null, null, null));

		assertEquals(cancelled, rest.loadConfiguration().getIssueIdentityAssertion());
		// After saving, the token served for ISSUE_TOKEN is the chosen file's content, a
		// cancelled-token answer.
		assertTrue(controller.getTbAuthService().readToken(ConMethod.ISSUE_TOKEN).getAny().toString().contains("RequestedTokenCancelled"));
		// The choice is persisted to the user TBAUTH folder under the working directory's conf.
		assertTrue(Files.readString(work.resolve("conf/user/TBAUTH/tbAuthConfiguration.xml")).contains(cancelled + "</issueIdentityAssertion>"));
	}
}
