/*
 * Bundles the credentials a client system uses: the basic-authentication user name and password,
 * and a truststore held as raw bytes together with its name. All fields start null and are filled
 * through setters or JAXB field access. All stores the simulator creates share the single
 * STORE_PASS.
 */
package de.prinotor.puppetry.domain.config.auth;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Credentials of a client system: user name and password for basic authentication, and the
 * truststore (PKCS#12) with the certificates it authenticates with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationData {

	/**
	 * Password of the keystores and truststores the simulator creates.
	 */
	public static final char[] STORE_PASS = "123456".toCharArray();

	private String username;
	private String password;
	private String truststoreName;
	/**
	 * The array is stored and returned as given, not copied.
	 */
	private byte[] truststore;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTruststoreName() {
		return truststoreName;
	}

	public void setTruststoreName(String truststoreName) {
		this.truststoreName = truststoreName;
	}

	public byte[] getTruststore() {
		return truststore;
	}

	public void setTruststore(byte[] truststore) {
		this.truststore = truststore;
	}
}
