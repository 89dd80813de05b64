/*
 * Creates a self-signed RSA certificate, signs a small XML document with XadesSigner while passing
 * an OCSP value, and collects the EncapsulatedOCSPValue elements of the result. addOcspToSignature
 * is then called with a second value on the signed bytes, and the result must hold only the new
 * value, so the earlier one is replaced, not joined by another.
 */
package de.prinotor.puppetry.controller.signature.job.xml;

import static org.assertj.core.api.Assertions.assertThat;

import eu.europa.esig.dss.enumerations.SignaturePackaging;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

/**
 * An XAdES signature with revocation information carries the OCSP response in its unsigned
 * properties, and adding a response again replaces it.
 */
class XadesSignerTest {

	/**
	 * OCSP values are looked up in this namespace only; an element under any other namespace is
	 * not counted.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	@Test
	void ocspResponseIsAddedOnceAndReplacedOnTheNextAddition() throws Exception {
		// Selects the JDK's built-in XSLTC transformer factory; the system property stays set for
		// the rest of the JVM.
		System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test HBA");
		// Issuer and subject are the same name, serial 1, valid from now for 86,400,000 ms (one
		// day), signed with the pair's own private key.
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

		// The last argument is the OCSP value to embed, passed as given.
		byte[] signed = new XadesSigner(pair.getPrivate(), new X509Certificate[] { certificate }).sign(
				"<Befund><Text>Hallo</Text></Befund>".getBytes(StandardCharsets.UTF_8),
				new XmlSignatureParameter(SignaturePackaging.ENVELOPED, "/*", null, true), Optional.of("T0NTUC0x"));
		// containsExactly also fails if the value appears twice.
		assertThat(ocspValues(signed)).containsExactly("T0NTUC0x");

		assertThat(ocspValues(XadesSigner.addOcspToSignature("T0NTUC0y", signed))).containsExactly("T0NTUC0y");
	}

	private static java.util.List<String> ocspValues(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The factory must be namespace-aware for getElementsByTagNameNS to match; otherwise the
		// parsed nodes carry no namespace and nothing is found.
		NodeList values = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagNameNS(XADES, "EncapsulatedOCSPValue");
		java.util.List<String> result = new java.util.ArrayList<>();
		for (int i = 0; i < values.getLength(); i++) {
			// The text content is collected as it stands, without decoding.
			result.add(values.item(i).getTextContent());
		}
		return result;
	}
}
