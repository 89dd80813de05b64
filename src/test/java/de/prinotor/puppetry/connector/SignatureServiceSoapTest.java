/*
 * Publishes the signature service and the authentication signature service as endpoints on a free
 * loopback port, and calls them through the generated SOAP client stubs so every request and
 * answer passes through real XML marshalling. Before each test, a fresh working directory receives
 * the shipped configuration switched offline, one client with one connected terminal, and an SMC-B
 * in slot 1. That card has one day of certificate validity and its basic PIN status set to
 * NO_ERROR. The tests sign and verify a text, sign with a second card of type HBAX, stop a running
 * signature by its job number, and check an external authentication signature against the card's
 * certificate key. After each test, both endpoints are stopped and the shipped configuration is
 * released.
 */
package de.prinotor.puppetry.connector;

import static org.assertj.core.api.Assertions.assertThat;

import de.dranovia.ws.conn.authsignatureservice.wsdl.v7.AuthSignatureService;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7.AuthSignatureServicePortType;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticate;
import de.dranovia.ws.conn.signatureservice.v7.GetJobNumber;
import de.dranovia.ws.conn.signatureservice.v7.SignDocument;
import de.dranovia.ws.conn.signatureservice.v7.SignDocumentResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.StopSignature;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;
import de.dranovia.ws.conn.signatureservice.wsdl.v7.SignatureService;
import de.dranovia.ws.conn.signatureservice.wsdl.v7.SignatureServicePortType;
import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ReturnVerificationReport;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The signature and authentication signature services over SOAP, for a client system with a
 * plugged SMC-B of the shipped configuration.
 */
class SignatureServiceSoapTest {

	/**
	 * Principal, client system and workplace match the ids given to the client in setup. The
	 * fourth value stays null here, while the HBAX test builds its own context with one set.
	 */
	private static final ContextType CONTEXT = new ContextType("Mandant", "Client-System", "Arbeitsplatz 1", null);

	/**
	 * JUnit creates a new directory for each test and removes it afterwards, so the configuration
	 * edits made in setup never carry over between tests.
	 */
	@TempDir
	Path work;

	private PuppetryController controller;
	/**
	 * The plugged SMC-B; its card handle addresses the signing, stopping and authentication
	 * requests.
	 */
	private PluggedCard smcb;
	/**
	 * Kept so a test can plug a further card into another slot of the same terminal.
	 */
	private RuntimeTerminal runtimeTerminal;
	private Endpoint signatureEndpoint;
	private Endpoint authEndpoint;
	private SignatureServicePortType signatureService;
	private AuthSignatureServicePortType authSignatureService;

	@BeforeEach
	void serviceWithAPluggedSmcb() throws Exception {
		// Must come first: the main configuration file read on the next lines exists in the
		// working directory only after this call.
		ShippedConfiguration.use(work);
		// offline, so the controller starts no mail and LDAP servers on their fixed ports
		Path main = work.resolve("conf/mainConfig.xml");
		// A plain text replacement. If the file spelled the element differently, nothing would be
		// replaced and the file would stay as it was.
		Files.writeString(main, Files.readString(main).replace("<online>true</online>", "<online>false</online>"));
		// Built only after the offline edit is written. The second argument is a callback that
		// does nothing.
		controller = new PuppetryController(new PuppetryInfo(), () -> { });

		Terminal terminal = Terminal.createPersistentTerminal(new Terminal());
		terminal.setCtId("CT-1");
		terminal.setName("Kartenterminal 1");
		Client client = Client.createPersistentClient(new Client());
		client.setLabel("Mandant");
		client.setPrincipalId("Mandant");
		client.setClientSystemId("Client-System");
		client.setWorkplaceId("Arbeitsplatz 1");
		client.addTerminal(terminal);
		// The client goes into both the configuration and the running connector, because the
		// terminal lookup that follows searches the connector by client id and terminal id.
		controller.getConfig().addClient(client);
		controller.getConnector().addClient(client);
		runtimeTerminal = controller.getConnector().findTerminalById(client.getId(), terminal.getId()).get();
		runtimeTerminal.getRuntimeConfig().setConnected(true);

		SMCB card = SMCB.createPersistentSMCB();
		card.setIccsn("80276001011699900861");
		card.setCardType(CardType.SMCB);
		// 86_400_000 ms is 24 hours, so the card's certificate expires one day after setup.
		card.setCertExpirationDate(new Date(System.currentTimeMillis() + 86_400_000L));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// A fresh 2048-bit RSA key pair is generated for the card's subject in every test.
		card.setSubjectKeyPair(generator.generateKeyPair());
		// Plugged into slot 1; the HBAX test plugs its card into slot 2 of the same terminal.
		smcb = runtimeTerminal.addCard(1, card).get();
		// Only the SMC_BASIC PIN status is set to NO_ERROR. The tests that use this card never
		// send a PIN.
		smcb.setPinStatus(PINRef.SMC_BASIC, PINStatus.NO_ERROR);

		// Both endpoints share this loopback address and port and differ only in their paths.
		String base = "http://127.0.0.1:" + freePort();
		// Both services get the same controller, so they see the client, terminal and card built
		// above.
		signatureEndpoint = Endpoint.publish(base + "/signatureservice", new SignatureServiceEndpoint(controller));
		authEndpoint = Endpoint.publish(base + "/authsignatureservice", new AuthSignatureWebService(controller));
		// The generated stubs default to the address in their service description. The request
		// context property points each stub at its locally published path instead.
		signatureService = new SignatureService().getSignatureServicePort();
		((BindingProvider) signatureService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, base + "/signatureservice");
		authSignatureService = new AuthSignatureService().getAuthSignatureServicePort();
		((BindingProvider) authSignatureService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, base + "/authsignatureservice");
	}

	@AfterEach
	void stop() throws Exception {
		// Stopping both endpoints releases the port before the next test publishes on a new one.
		signatureEndpoint.stop();
		authEndpoint.stop();
		// Paired with use(work) at the start of setup.
		ShippedConfiguration.forget();
	}

	/**
	 * Signs a text with the SMC-B and verifies it with a report requested, then verifies the same
	 * signature against a text one letter longer.
	 */
	@Test
	void smcbSignsADocumentThatVerifiesWithAReport() throws Exception {
		byte[] text = "Arztbrief".getBytes(StandardCharsets.UTF_8);
		// The job number is fetched first and passed to signDocument for the same context.
		String jobNumber = signatureService.getJobNumber(new GetJobNumber(CONTEXT)).getJobNumber();
		// One request with id Doc1 carries the text as Base64 data of type text/plain; the card is
		// chosen by the SMC-B's handle.
		SignDocumentResponse signed = signatureService.signDocument(new SignDocument(smcb.getCardHandle(), CONTEXT, null, jobNumber,
				List.of(new SignRequest(new SignRequest.OptionalInputs(), new DocumentType().withBase64Data(new Base64Data(text, "text/plain")), false, "Doc1"))));

		assertThat(signed.getSignResponse().get(0).getStatus().getResult()).isEqualTo("OK");
		VerifyDocument.OptionalInputs options = new VerifyDocument.OptionalInputs();
		// Asks for a verification report with the answer. The checks below expect exactly one
		// individual report for the single signature.
		options.setReturnVerificationReport(new ReturnVerificationReport(true, true, false, false, null));
		VerifyDocumentResponse verified = signatureService.verifyDocument(new VerifyDocument(CONTEXT, options,
				new DocumentType().withBase64Data(new Base64Data(text, "text/plain")), signed.getSignResponse().get(0).getSignatureObject(), false));
		assertThat(verified.getVerificationResult().getHighLevelResult()).isEqualTo("VALID");
		assertThat(verified.getOptionalOutputs().getVerificationReport().getIndividualReport()).hasSize(1);

		// Same signature object with the text "Arztbriefe", one letter more than what was signed,
		// and no optional inputs.
		VerifyDocumentResponse changed = signatureService.verifyDocument(new VerifyDocument(CONTEXT, null,
				new DocumentType().withBase64Data(new Base64Data("Arztbriefe".getBytes(StandardCharsets.UTF_8), "text/plain")),
				signed.getSignResponse().get(0).getSignatureObject(), false));
		// offline: the answer carries the warning that no OCSP check was made, and no fault
		assertThat(changed.getStatus().getResult()).isEqualTo("Warning");
		// The changed content makes the signature INVALID, even though the call's status is only a
		// warning.
		assertThat(changed.getVerificationResult().getHighLevelResult()).isEqualTo("INVALID");
	}

	/**
	 * A second card of type HBAX in slot 2 signs, and the signer certificate taken from the CMS
	 * structure must equal the card's C_QES certificate byte for byte.
	 */
	@Test
	void hbaSignsWithItsQualifiedCertificate() throws Exception {
		SMCB card = SMCB.createPersistentSMCB();
		card.setIccsn("80276001011699900862");
		card.setCardType(CardType.HBAX);
		card.setCertExpirationDate(new Date(System.currentTimeMillis() + 86_400_000L));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		card.setSubjectKeyPair(generator.generateKeyPair());
		PluggedCard hba = runtimeTerminal.addCard(2, card).get();
		// For this card type the HBA_QES PIN status is set, not SMC_BASIC.
		hba.setPinStatus(PINRef.HBA_QES, PINStatus.NO_ERROR);
		// Unlike CONTEXT, this context carries a fourth value, and the job number is requested for
		// that same context.
		ContextType physician = new ContextType("Mandant", "Client-System", "Arbeitsplatz 1", "Dr. Test");
		String jobNumber = signatureService.getJobNumber(new GetJobNumber(physician)).getJobNumber();

		SignDocumentResponse signed = signatureService.signDocument(new SignDocument(hba.getCardHandle(), physician, null, jobNumber,
				List.of(new SignRequest(new SignRequest.OptionalInputs(), new DocumentType().withBase64Data(new Base64Data(
						"Arztbrief".getBytes(StandardCharsets.UTF_8), "text/plain")), false, "Doc1"))));
		assertThat(signed.getSignResponse().get(0).getStatus().getResult()).isEqualTo("OK");
		// The signature object holds a CMS structure, which BouncyCastle parses from the Base64
		// signature bytes.
		CMSSignedData signature = new CMSSignedData(signed.getSignResponse().get(0).getSignatureObject().getBase64Signature().getValue());
		// The first signer's identifier selects its certificate among those embedded in the CMS.
		// next() throws if none matches.
		X509CertificateHolder signer = (X509CertificateHolder) signature.getCertificates()
				.getMatches(signature.getSignerInfos().getSigners().iterator().next().getSID()).iterator().next();
		// getEncoded gives the DER bytes, compared with the certificate bytes the card certificate
		// service returns for C_QES.
		assertThat(signer.getEncoded()).isEqualTo(controller.getCardCertificateService().readCertificate(hba.getCardHandle(), CertRefEnum.C_QES)
				.getX509Certificate());
	}

	/**
	 * Starts a signature in the background and stops it through its job number while it is still
	 * waiting at the terminal.
	 */
	@Test
	void runningSignatureStopsByItsJobNumber() throws Exception {
		String jobNumber = signatureService.getJobNumber(new GetJobNumber(CONTEXT)).getJobNumber();
		SignDocument request = new SignDocument(smcb.getCardHandle(), CONTEXT, null, jobNumber, List.of(new SignRequest(new SignRequest.OptionalInputs(),
				new DocumentType().withBase64Data(new Base64Data("Arztbrief".getBytes(StandardCharsets.UTF_8), "text/plain")), false, "Doc1")));
		// supplyAsync runs the call on the common fork-join pool. The lambda wraps exceptions
		// because a Supplier cannot throw checked ones.
		CompletableFuture<SignDocumentResponse> running = CompletableFuture.supplyAsync(() -> {
			try {
				return signatureService.signDocument(request);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// the PIN entry at the terminal takes two seconds
		Thread.sleep(700);

		// After 700 ms, well inside the two-second PIN entry, the stop request reaches a signature
		// still in progress. It uses the same context and job number as the sign request.
		assertThat(signatureService.stopSignature(new StopSignature(CONTEXT, jobNumber)).getStatus().getResult()).isEqualTo("OK");
		// get() waits for the background call to end. A stopped signature returns normally, with
		// an empty list of sign responses and no fault.
		assertThat(running.get().getSignResponse()).isEmpty();
	}

	/**
	 * The authentication service signs a hash sent by the client, and the result must verify under
	 * the public key of the card's C_AUT certificate.
	 */
	@Test
	void externalAuthenticateSignsWithTheKeyOfTheCardsCertificate() throws Exception {
		byte[] challenge = "challenge".getBytes(StandardCharsets.UTF_8);
		// Only the SHA-256 hash of the challenge is sent, never the challenge itself.
		byte[] signature = authSignatureService.externalAuthenticate(new ExternalAuthenticate(smcb.getCardHandle(), CONTEXT, null,
				MessageDigest.getInstance("SHA-256").digest(challenge))).getSignatureObject().getBase64Signature().getValue();

		// SHA256withRSA hashes the raw challenge and expects a PKCS#1 v1.5 signature over that
		// hash. The check therefore passes only if the service signed the sent hash in that form.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		// The public key comes from the card's C_AUT certificate as read through the controller,
		// turned by CertificateWrapper into a certificate object.
		verifier.initVerify(CertificateWrapper.fromBytes(controller.getCardCertificateService().readCertificate(smcb.getCardHandle(), CertRefEnum.C_AUT)
				.getX509Certificate()).getCertificate());
		verifier.update(challenge);
		assertThat(verifier.verify(signature)).isTrue();
	}

	/**
	 * Port 0 lets the system pick a free port. try-with-resources closes the socket before
	 * returning, so the endpoints can bind the same port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
