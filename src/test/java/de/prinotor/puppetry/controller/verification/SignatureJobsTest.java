/*
 * Tests signing and verification end to end through SignatureProcessor, using one self-signed RSA
 * certificate made once in the BeforeAll method. Each test builds a SignRequest with request(),
 * signs it with sign(), and checks the result with verify(). verify() lets
 * SignatureType2.detectFromDocument pick the verifier from whichever of document and signature is
 * given. The static key and chain are shared by all tests and must be set before any of them runs.
 * Most tests then alter one byte or character of the signed data and expect the high-level result
 * to turn from VALID to INVALID.
 */
package de.prinotor.puppetry.controller.verification;

import static org.assertj.core.api.Assertions.assertThat;

import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;
import de.prinotor.puppetry.controller.verification.conclusion.SimpleConclusion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;
import oasis.names.tc.dss._1_0.core.schema.ReturnUpdatedSignature;
import oasis.names.tc.dss._1_0.core.schema.SignaturePlacement;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.DetailedSignatureReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.IndividualReportType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ReturnVerificationReport;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.etsi.uri._01903.v1_3.QualifyingPropertiesType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3._2000._09.xmldsig_.SignatureType;

/**
 * The signature jobs of the signature service and their verifiers, as SignatureProcessor picks
 * them, with a key pair and certificate made here: each format signs, its signature verifies, and
 * a changed document does not.
 */
class SignatureJobsTest {

	/**
	 * Set once by keyAndCertificate and used by sign() for every test that signs through that
	 * helper.
	 */
	private static PrivateKey key;
	/**
	 * A single self-signed certificate, with no issuing CA behind it.
	 */
	private static X509Certificate[] chain;

	@BeforeAll
	static void keyAndCertificate() throws Exception {
		// addProvider returns -1 and changes nothing if BouncyCastle is already registered, so
		// running this again in the same JVM does no harm.
		Security.addProvider(new BouncyCastleProvider());
		// as the Starter does: DSS needs the JDK's transformer factory, not Xalan's
		System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		// A new key pair is made on each run, so the certificate and its signatures differ from
		// run to run.
		KeyPair pair = keyPair();
		key = pair.getPrivate();
		// The same name is used as subject and issuer, so the one-element chain is complete as it
		// stands.
		chain = new X509Certificate[] { certificate(pair, "CN=Praxis Test SMC-B,O=Test,C=DE") };
	}

	@Test
	void cmsSignatureVerifiesWithItsDocumentAndReportsWhenAsked() throws Exception {
		byte[] text = "Arztbrief".getBytes(StandardCharsets.UTF_8);
		// No signature type or placement is set here; the assertion below expects plain data like
		// this to be signed as detached CMS.
		SignResponse signed = sign(request(new DocumentType().withBase64Data(new Base64Data(text, "text/plain")), null));
		ExtendedSignatureObject signature = signed.getSignatureObject();
		assertThat(signature.getBase64Signature().getType()).isEqualTo(SignatureType2.CMS.getUri());

		// The same text is sent again because a detached signature does not contain the data it
		// covers.
		VerifyDocumentResponse good = verify(new DocumentType().withBase64Data(new Base64Data(text, "text/plain")), signature, true);
		assertThat(good.getVerificationResult().getHighLevelResult()).isEqualTo("VALID");
		VerificationReportType report = good.getOptionalOutputs().getVerificationReport();
		IndividualReportType individual = report.getIndividualReport().get(0);
		assertThat(individual.getResult().getResultMajor()).isEqualTo(VerificationResult2.VALID.getUri());
		// Details holds untyped JAXB elements, so the first one whose value is a
		// DetailedSignatureReportType is picked; get() throws and fails the test if none is
		// present.
		DetailedSignatureReportType detail = individual.getDetails().getAny().stream()
				.filter(o -> o instanceof javax.xml.bind.JAXBElement && ((javax.xml.bind.JAXBElement<?>) o).getValue() instanceof DetailedSignatureReportType)
				.map(o -> (DetailedSignatureReportType) ((javax.xml.bind.JAXBElement<?>) o).getValue()).findFirst().get();
		// The algorithm has to be written as a URI; an OID in dotted digits such as 1.2.840 parses
		// with no scheme and would fail this check.
		assertThat(URI.create(detail.getSignatureOK().getSignatureAlgorithm().getAlgorithm()).getScheme()).isEqualTo("http");

		// One extra character, so the data no longer matches the digest inside the signature.
		VerifyDocumentResponse changed = verify(new DocumentType().withBase64Data(new Base64Data("Arztbriefe".getBytes(StandardCharsets.UTF_8), "text/plain")),
				signature, false);
		assertThat(changed.getVerificationResult().getHighLevelResult()).isEqualTo("INVALID");
	}

	@Test
	void parallelSignatureKeepsTheFirstSignersCertificateAndVerifiesForBoth() throws Exception {
		SignRequest first = request(new DocumentType().withBase64Data(new Base64Data("Arztbrief".getBytes(StandardCharsets.UTF_8), "text/plain")), null);
		// The CMS carries the signed text itself, which the update request below relies on.
		first.getOptionalInputs().setIncludeEContent(true);
		byte[] signed = sign(first).getSignatureObject().getBase64Signature().getValue();

		// The first signature becomes the document to update, marked as pkcs7-mime.
		SignRequest update = request(new DocumentType().withBase64Data(new Base64Data(signed, "application/pkcs7-mime")), null);
		update.getOptionalInputs().setIncludeEContent(true);
		update.getOptionalInputs().setReturnUpdatedSignature(new ReturnUpdatedSignature("http://ws.dranovia.de/conn/sig/sigupdate/parallel"));
		KeyPair second = keyPair();
		// The job is called directly because sign() always uses the shared key and chain, and this
		// second signer needs its own.
		ExtendedSignatureObject both = SignatureProcessor.createSignatureJob(null, update)
				.sign(null, new X509Certificate[] { certificate(second, "CN=Zweite Praxis SMC-B,O=Test,C=DE") }, update, second.getPrivate(), false)
				.getSignatureObject();

		CMSSignedData cms = new CMSSignedData(both.getBase64Signature().getValue());
		// Each of the two signer IDs must match a certificate stored in the CMS, so the first
		// signer's certificate has to survive the update.
		assertThat(cms.getSignerInfos().getSigners()).hasSize(2)
				.allSatisfy(signer -> assertThat(cms.getCertificates().getMatches(signer.getSID())).isNotEmpty());
		// No document is passed; the content embedded in the CMS is what both signatures cover.
		assertThat(verify(null, both, false).getVerificationResult().getHighLevelResult()).isEqualTo("VALID");
	}

	@Test
	void pkcs1SignatureOfAHashUsesTheDigestOfItsLength() throws Exception {
		// 48 bytes is 384 bits, the output length of SHA-384; only the length matters here, not
		// the values.
		byte[] sha384 = new byte[48];
		SignRequest request = request(new DocumentType().withBase64Data(new Base64Data(sha384, "application/octet-stream")), null);
		request.getOptionalInputs().setSignatureType(SignatureType2.PKCS1.getUri());
		ExtendedSignatureObject signature = sign(request).getSignatureObject();

		// The PKCS1 result is still read as CMS, and its digest OID shows which hash was chosen
		// for the given length.
		CMSSignedData cms = new CMSSignedData(signature.getBase64Signature().getValue());
		assertThat(cms.getSignerInfos().getSigners().iterator().next().getDigestAlgOID()).isEqualTo(NISTObjectIdentifiers.id_sha384.getId());
		assertThat(verify(new DocumentType().withBase64Data(new Base64Data(sha384, "application/octet-stream")), signature, false)
				.getVerificationResult().getHighLevelResult()).isEqualTo("VALID");
	}

	@Test
	void padesSignatureVerifiesAndAChangedPdfDoesNot() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// Builds a minimal one-page PDF in memory to be signed.
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		ExtendedSignatureObject signature = sign(request(new DocumentType().withBase64Data(new Base64Data(pdf.toByteArray(), "application/pdf-a")), null))
				.getSignatureObject();
		assertThat(signature.getBase64Signature().getType()).isEqualTo(SignatureType2.PDF.getUri());
		// No document is passed because the signed PDF carries both its content and the signature.
		assertThat(verify(null, signature, false).getVerificationResult().getHighLevelResult()).isEqualTo("VALID");

		byte[] changed = signature.getBase64Signature().getValue().clone();
		// ISO-8859-1 maps each byte to exactly one char, so the index found in the string is also
		// the byte offset in the array.
		int page = new String(changed, StandardCharsets.ISO_8859_1).indexOf("/MediaBox");
		// Overwrites the character just after the slash in the page's MediaBox key, a change to
		// the page content that the test expects to break the signature.
		changed[page + 1] = 'X';
		assertThat(verify(null, new ExtendedSignatureObject().withBase64Signature(new Base64Signature(changed, SignatureType2.PDF.getUri())), false)
				.getVerificationResult().getHighLevelResult()).isEqualTo("INVALID");
	}

	@Test
	void xadesEnvelopedSignatureVerifiesAndAChangedDocumentDoesNot() throws Exception {
		byte[] xml = "<Befund xmlns=\"urn:test\"><Text>Hallo</Text></Befund>".getBytes(StandardCharsets.UTF_8);
		SignRequest request = request(new DocumentType().withBase64XML(xml), new SignaturePlacement(null, "/*", null, true));
		// An enveloped signature comes back inside the document, not as a separate signature
		// object.
		byte[] signedXml = sign(request).getOptionalOutputs().getDocumentWithSignature().getBase64XML();

		// No signature object is passed; the verifier has to find the signature inside the XML.
		assertThat(verify(new DocumentType().withBase64XML(signedXml), null, false).getVerificationResult().getHighLevelResult()).isEqualTo("VALID");
		// Changes one letter of the signed text while the signature element stays as it was.
		byte[] changed = new String(signedXml, StandardCharsets.UTF_8).replace(">Hallo<", ">Hallx<").getBytes(StandardCharsets.UTF_8);
		assertThat(verify(new DocumentType().withBase64XML(changed), null, false).getVerificationResult().getHighLevelResult()).isEqualTo("INVALID");
	}

	@Test
	void xadesEnvelopingSignatureVerifies() throws Exception {
		SignRequest request = request(new DocumentType().withBase64XML("<Befund><Text>Hallo</Text></Befund>".getBytes(StandardCharsets.UTF_8)), null);
		// An empty IncludeObjects is enough to get the enveloping form this test asserts.
		request.getOptionalInputs().setIncludeObjects(new SignRequest.OptionalInputs.IncludeObjects());
		ExtendedSignatureObject signature = sign(request).getSignatureObject();

		assertThat(signature.getBase64Signature().getType()).isEqualTo(SignatureType2.XML.getUri());
		assertThat(verify(null, signature, false).getVerificationResult().getHighLevelResult()).isEqualTo("VALID");
	}

	@Test
	void xadesEnvelopingSignatureGivenAsSignatureElementGetsAVerificationResult() throws Exception {
		SignRequest request = request(new DocumentType().withBase64XML("<Befund><Text>Hallo</Text></Befund>".getBytes(StandardCharsets.UTF_8)), null);
		request.getOptionalInputs().setIncludeObjects(new SignRequest.OptionalInputs.IncludeObjects());
		byte[] signed = sign(request).getSignatureObject().getBase64Signature().getValue();
		// QualifyingPropertiesType is added to the context so the XAdES properties inside the
		// signature can be bound when it is read as an XML-DSig Signature element.
		SignatureType element = JAXBContext.newInstance(SignatureType.class, QualifyingPropertiesType.class).createUnmarshaller()
				.unmarshal(new StreamSource(new ByteArrayInputStream(signed)), SignatureType.class).getValue();

		VerifyDocumentResponse response = verify(null, new ExtendedSignatureObject().withSignature(element), true);
		// Either outcome is accepted; the test only checks that a signature given as an element
		// gets a result and exactly one individual report.
		assertThat(response.getVerificationResult().getHighLevelResult()).isIn("VALID", "INVALID");
		assertThat(response.getOptionalOutputs().getVerificationReport().getIndividualReport()).hasSize(1);
	}

	@Test
	void inconclusiveCheckOnAllDocumentsGivesAnInconclusiveStatus() {
		VerificationResultMapper mapper = new VerificationResultMapper();
		// A single conclusion that is inconclusive on all documents must set the overall status
		// name to INCONCLUSIVE.
		mapper.addConclusion(new SimpleConclusion("CertificateStatus", ResultMinor.ON_ALL_DOCUMENTS, VerificationResult2.INCONCLUSIVE, null));
		assertThat(mapper.getStatusName()).isEqualTo("INCONCLUSIVE");
	}

	@Test
	void smimeSignatureVerifiesAndAChangedMessageDoesNot() throws Exception {
		// Headers end in CRLF and a blank line separates them from the body, as in an RFC 822
		// message.
		byte[] mail = ("From: praxis@test.de\r\nTo: kasse@test.de\r\nSubject: Befund\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\nHallo Welt\r\n").getBytes(StandardCharsets.UTF_8);
		SignRequest request = request(new DocumentType().withBase64Data(new Base64Data(mail, "message/rfc822")), null);
		request.getOptionalInputs().setSignatureType(SignatureType2.S_MIME.getUri());
		// S/MIME returns the whole signed message as the document with signature.
		byte[] signedMail = sign(request).getOptionalOutputs().getDocumentWithSignature().getBase64Data().getValue();

		assertThat(verify(null, new ExtendedSignatureObject().withBase64Signature(new Base64Signature(signedMail, SignatureType2.S_MIME.getUri())), false)
				.getVerificationResult().getHighLevelResult()).isEqualTo("VALID");
		// Changes only the body, which the signature covers.
		byte[] changed = new String(signedMail, StandardCharsets.UTF_8).replace("Hallo Welt", "Hallo Welx").getBytes(StandardCharsets.UTF_8);
		VerifyDocumentResponse changedResponse = verify(null, new ExtendedSignatureObject().withBase64Signature(new Base64Signature(changed, SignatureType2.S_MIME.getUri())), false);
		assertThat(changedResponse.getVerificationResult().getHighLevelResult()).isEqualTo("INVALID");
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA, matching the SHA256withRSA signer used for the certificate.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(KeyPair pair, String subject) throws Exception {
		X500Name name = new X500Name(subject);
		Date now = new Date();
		// The serial is the current time in milliseconds. Validity runs from one minute before now
		// to 86,400,000 ms (one day) after now, so the certificate is already valid when the test
		// checks it. The certificate is signed with its own private key.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60_000), new Date(now.getTime() + 86_400_000L), name,
				pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
	}

	private static SignRequest request(DocumentType document, SignaturePlacement placement) {
		SignRequest.OptionalInputs options = new SignRequest.OptionalInputs();
		// The placement may be null; only the XAdES enveloped test sets one.
		options.setSignaturePlacement(placement);
		return new SignRequest(options, document, false, "Doc1");
	}

	private static SignResponse sign(SignRequest request) throws Exception {
		// Every call gets a fresh job from SignatureProcessor for the request, signed with the
		// shared key and chain.
		return SignatureProcessor.createSignatureJob(null, request).sign(null, chain, request, key, false);
	}

	/**
	 * Either document or signature may be null; the tests pass null for whichever one is already
	 * inside the other.
	 */
	private static VerifyDocumentResponse verify(DocumentType document, ExtendedSignatureObject signature, boolean report) throws Exception {
		VerifyDocument.OptionalInputs options = new VerifyDocument.OptionalInputs();
		// The verification report is added only when it is asked for; otherwise the response has
		// no report to read.
		if (report) {
			options.setReturnVerificationReport(new ReturnVerificationReport(true, true, false, false, null));
		}
		VerifyDocument request = new VerifyDocument(null, options, document, signature, false);
		// The verifier type is worked out from the same document and signature that the request
		// carries.
		return SignatureProcessor.createVerifier(null, SignatureType2.detectFromDocument(document, signature)).verify(request);
	}
}
