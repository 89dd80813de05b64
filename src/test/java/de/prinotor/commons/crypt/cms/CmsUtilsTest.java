/*
 * Tests CmsUtils signing and encryption round trips against one self-signed RSA certificate.
 * makeCertificate runs once, before any test: it registers the BouncyCastle provider and fills the
 * shared static key pair and certificate. Each test then signs or encrypts CONTENT and checks one
 * of three things: verification and extraction, or decryption, give back the same bytes, or the
 * signature holds a signing-certificate attribute that matches the certificate.
 */
package de.prinotor.commons.crypt.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CmsUtilsTest {

	/**
	 * A small MIME entity (a header, a blank line, a body), encoded as US-ASCII so the
	 * byte-for-byte comparisons are exact.
	 */
	private static final byte[] CONTENT = "Content-Type: text/plain\r\n\r\nHallo".getBytes(StandardCharsets.US_ASCII);

	private static KeyPair keyPair;
	private static X509Certificate certificate;

	@BeforeAll
	static void makeCertificate() throws Exception {
		// The provider must be registered before any CmsUtils call; Security.addProvider leaves an
		// already registered provider in place, so running this again in one JVM does no harm.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=smcb");
		// Subject and issuer are the same name and the certificate is signed with its own private
		// key, so it is self-signed; its serial is 10 and it is valid for one minute from now,
		// which covers the test run.
		certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
				new Date(), new Date(System.currentTimeMillis() + 60_000), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	@Test
	void encapsulatedAndDetachedSignaturesVerify() {
		// With true the content is embedded in the signed data, so verifyAndExtract can write it
		// back to the stream; the false call below yields a detached signature that can only be
		// checked when CONTENT is supplied again.
		byte[] signed = CmsUtils.sign(CONTENT, true, certificate, keyPair.getPrivate(), null);
		ByteArrayOutputStream extracted = new ByteArrayOutputStream();
		assertTrue(CmsUtils.verifyAndExtract(signed, extracted));
		assertArrayEquals(CONTENT, extracted.toByteArray());

		byte[] detached = CmsUtils.sign(CONTENT, false, certificate, keyPair.getPrivate(), null);
		assertTrue(CmsUtils.verifyDetached(CONTENT, detached));
	}

	@Test
	void encryptedContentDecryptsForRecipient() {
		byte[] encrypted = CmsUtils.encrypt(CONTENT, Collections.singletonList(certificate), null);
		assertArrayEquals(CONTENT, CmsUtils.decrypt(encrypted, certificate, keyPair.getPrivate()));
	}

	@Test
	void signingCertificateAttributeHoldsSha256HashOfCertificate() throws Exception {
		byte[] signed = CmsUtils.sign(CONTENT, true, certificate, keyPair.getPrivate(), null);
		// Parses the signed bytes again and takes the first signer to read its signed attributes
		// directly.
		SignerInformation signer = new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next();
		SigningCertificateV2 signingCertificate = SigningCertificateV2.getInstance(signer.getSignedAttributes()
				.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));
		// The expected value is SHA-256 over the DER encoding of the certificate, compared with
		// the hash in the first certificate ID of the attribute.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()),
				signingCertificate.getCerts()[0].getCertHash());
	}
}
