/*
 * Holder, bound by field, for one byte array. The setter stores and the getter returns the same
 * array reference, so changes made by a caller show through.
 */
package de.prinotor.puppetry.domain.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Key material the connector creates once and keeps: the CA that issues the human cards'
 * certificates, as a PKCS#12 keystore.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationStore {

	/**
	 * Null until set.
	 */
	private byte[] humanCA;

	public byte[] getHumanCA() {
		return humanCA;
	}

	public void setHumanCA(byte[] humanCA) {
		this.humanCA = humanCA;
	}
}
