/*
 * Converts a KeyPair to a bindable value, the algorithm name plus encoded key bytes, and back.
 * Marshalling takes the algorithm from the public key and the encodings that each key object
 * reports. Unmarshalling rebuilds both keys with one KeyFactory for that algorithm.
 */
package de.prinotor.puppetry.domain.helper.xmlAdapter;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Persists a key pair as its algorithm with the encoded public (X.509) and private (PKCS#8) key.
 */
public class KeyPairAdapter extends XmlAdapter<KeyPairAdapter.EncodedKeyPair, KeyPair> {

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EncodedKeyPair {
		private String algorithm;
		private byte[] publicKey;
		private byte[] privateKey;
	}

	@Override
	public KeyPair unmarshal(EncodedKeyPair encoded) throws GeneralSecurityException {
		if (encoded == null) {
			return null;
		}
		// getInstance throws for an unknown algorithm, and generatePublic or generatePrivate
		// throws for bytes that are not valid X.509 or PKCS#8 encodings.
		KeyFactory keyFactory = KeyFactory.getInstance(encoded.algorithm);
		return new KeyPair(keyFactory.generatePublic(new X509EncodedKeySpec(encoded.publicKey)),
				keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encoded.privateKey)));
	}

	@Override
	public EncodedKeyPair marshal(KeyPair keyPair) {
		if (keyPair == null) {
			return null;
		}
		EncodedKeyPair encoded = new EncodedKeyPair();
		// Only the public key's algorithm is stored, so the private key must be of the same
		// algorithm for one factory to rebuild both.
		encoded.algorithm = keyPair.getPublic().getAlgorithm();
		encoded.publicKey = keyPair.getPublic().getEncoded();
		encoded.privateKey = keyPair.getPrivate().getEncoded();
		return encoded;
	}
}
