/*
 * Builds a PKCS#12 store in memory once, holding one EC key under the alias "valid" with its
 * self-signed certificate, and keeps its bytes. Tests open these bytes through the KeyStoreWrapper
 * builder, read the certificate entry, and hand the wrapper to SingleAliasKeyManager to get the
 * key and chain back. They also check that a wrong password, or bytes that are no key store, end
 * in IllegalArgumentException.
 */
package de.prinotor.commons.crypt.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.prinotor.commons.crypt.trust.SingleAliasKeyManager;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreWrapperTest {

	private static final char[] PASSWORD = "123456".toCharArray();

	private static KeyPair keyPair;
	private static X509Certificate certificate;
	private static byte[] pkcs12;

	@BeforeAll
	static void makeStore() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=puppetry");
		certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 60_000), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
		// load(null, null) initialises an empty store; without it setKeyEntry and store throw
		// KeyStoreException.
		java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
		store.load(null, null);
		// The key entry is protected with the same PASSWORD as the store, and its chain is the
		// single self-signed certificate.
		store.setKeyEntry("valid", keyPair.getPrivate(), PASSWORD, new Certificate[]{certificate});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, PASSWORD);
		pkcs12 = out.toByteArray();
	}

	@Test
	void openedStoreServesKeyAndCertificateToKeyManager() {
		KeyStoreWrapper store = KeyStoreWrapper.builder().loadBytes(pkcs12).build().open(PASSWORD);
		// Both Optionals must be present here; get() would throw NoSuchElementException if the
		// wrapper found no certificate entry.
		assertEquals(certificate, store.getCertificateEntry().get().getCertificate().get());

		SingleAliasKeyManager keyManager = new SingleAliasKeyManager(store, "valid");
		// The key manager is queried under the alias it was built with, and must return the same
		// private key and a chain of exactly that one certificate.
		assertEquals(keyPair.getPrivate(), keyManager.getPrivateKey("valid"));
		assertArrayEquals(new X509Certificate[]{certificate}, keyManager.getCertificateChain("valid"));
	}

	@Test
	void wrongPasswordOrNoKeyStoreIsRefused() {
		// The bytes are a valid store but the password differs, so opening fails.
		assertThrows(IllegalArgumentException.class, () -> KeyStoreWrapper.builder().loadBytes(pkcs12).open("654321".toCharArray()));
		// Three arbitrary bytes are not a PKCS#12 structure, so loading is refused before any
		// password is tried.
		assertThrows(IllegalArgumentException.class, () -> KeyStoreLoaders.instance().load(new byte[]{1, 2, 3}).builder().build(PASSWORD));
	}
}
