/*
 * Supplies TLS material for one connector and matches incoming clients against its configured
 * credentials. loadCertificateStore reads the keystore bytes from the connector config; when they
 * are absent, or their certificate subject lacks the CN required for the configured host, it
 * generates new bytes and writes them back into the config, so later calls reuse them.
 * createSslContext and createSocketFactory each build a fresh ClientServerTrustManager around this
 * helper and the call log. The two find methods pick each client's effective AuthenticationData
 * (the client system's override, else the connector default) and test it against a certificate or
 * a password.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.commons.crypt.keystore.KeyStoreEntry;
import de.prinotor.commons.crypt.keystore.KeyStoreWrapper;
import de.prinotor.puppetry.controller.security.ClientServerTrustManager;
import de.prinotor.puppetry.controller.security.DranoviaPSTLSSocketFactory;
import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorTlsHelper {
	private final static Logger log = LoggerFactory.getLogger(ConnectorTlsHelper.class);
	/**
	 * Source of the connector config (host, keystore, authentication settings), the active clients
	 * and the client-system lookup; loadCertificateStore writes keystore bytes back into its
	 * config.
	 */
	private final RuntimeConnector connector;
	/**
	 * Not used here directly; it is passed to every ClientServerTrustManager this helper creates.
	 */
	private final CallLogController callLog;

	ConnectorTlsHelper(RuntimeConnector connector, CallLogController callLog) {
		this.connector = connector;
		this.callLog = callLog;
	}

	/**
	 * Each call builds a new context, and may regenerate the keystore through
	 * loadCertificateStore. The null third argument to init lets JSSE use its default random
	 * source.
	 */
	public SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException {
		ClientServerTrustManager trustManager = new ClientServerTrustManager(this, callLog);
		KeyStoreWrapper ks = this.loadCertificateStore();

		SSLContext context = SSLContext.getInstance("TLSv1.2");
		// The same "valid" argument is passed to the socket factory in createSocketFactory, so
		// both paths select key material the same way.
		KeyManager[] keyManagers = DranoviaPSTLSSocketFactory.getKeyManagers(ks, "valid");

		context.init(keyManagers, new TrustManager[] { trustManager }, null);
		return context;
	}

	/**
	 * Uses the same inputs as createSslContext, but wraps them in the project's socket factory
	 * instead of an SSLContext.
	 */
	public SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		ClientServerTrustManager trustManager = new ClientServerTrustManager(this, callLog);
		KeyStoreWrapper keyStore = this.loadCertificateStore();
		return new DranoviaPSTLSSocketFactory(keyStore, "valid", trustManager);
	}

	public KeyStoreWrapper loadCertificateStore() {
		String host = this.connector.getConnectorConfig().getHost();

		byte[] keyStoreBytes = this.connector.getConnectorConfig().getKeystore();
		// With no stored keystore, one is generated for the host and saved in the config, so the
		// next call opens the saved bytes.
		if (keyStoreBytes == null) {
			keyStoreBytes = KeyStoreUtils.generateKeystore(host);
			this.connector.getConnectorConfig().setKeystore(keyStoreBytes);
		}

		KeyStoreWrapper keyStore = openKeyStore(keyStoreBytes);

		Optional<KeyStoreEntry> certificateEntry = keyStore.getCertificateEntry();
		// Only the first certificate entry's subject is inspected; the code assumes the entry and
		// its certificate are present.
		String currentCn = ((X509Certificate) certificateEntry.get().getCertificate().get()).getSubjectDN().getName();

		String requiredCn = "CN=" + (host != null && host.equals("0.0.0.0") ? "puppetry" : host);

		if (!currentCn.contains(requiredCn)) {
			byte[] generatedStoreBytes = KeyStoreUtils.generateKeystore(host);
			this.connector.getConnectorConfig().setKeystore(generatedStoreBytes);
			keyStore = openKeyStore(generatedStoreBytes);
		}
		return keyStore;
	}

	/**
	 * Every stored keystore is opened with the shared AuthenticationData.STORE_PASS.
	 */
	private static KeyStoreWrapper openKeyStore(byte[] keyStoreBytes) {
		return KeyStoreWrapper
						.builder()
						.loadBytes(keyStoreBytes)
						.build()
						.open(AuthenticationData.STORE_PASS);
	}

	/**
	 * Considers only active clients. It returns every client whose effective truststore matches,
	 * so the list may hold several clients or none.
	 */
	public List<RuntimeClient> findClientsByCertificate(CertificateWrapper newClientCertificate) {
		AuthenticationData defaultAuthenticationData = this.connector.getConnectorConfig().getDefaultAuthenticationData();

		List<RuntimeClient> list = this.connector
						.getActiveClients()
						.stream()
						.filter(c -> {
							ClientSystem clientSystem = this.connector.getClientSystem(c.getClientConfig());
							// A client system with the override flag uses its own data even when
							// that data is null; hasMatchingTruststore then returns false for it.
							AuthenticationData authenticationData = (clientSystem.isAuthenticationDataOverride()) ?
												clientSystem.getAuthenticationData() :
												defaultAuthenticationData;

							return ConnectorTlsHelper.hasMatchingTruststore(newClientCertificate, authenticationData);
						})
						.collect(Collectors.toList());
		return list;
	}


	/**
	 * Candidates come from findClientByUsername. The predicate only ever sees a non-null stored
	 * password, and clients without one are dropped.
	 */
	public List<RuntimeClient> findClientsByUsernameAndPassword(String username, Predicate<String> passwordMatches) {
		AuthenticationData defaultAuthenticationData = this.connector.getConnectorConfig().getDefaultAuthenticationData();

		List<RuntimeClient> list = this.connector
						.findClientByUsername(username)
						.stream()
						.filter(c -> {
							ClientSystem clientSystem = this.connector.getClientSystem(c.getClientConfig());
							AuthenticationData authenticationData = (clientSystem.isAuthenticationDataOverride()) ?
												clientSystem.getAuthenticationData() :
												defaultAuthenticationData;
							String password = authenticationData != null ? authenticationData.getPassword() : null;

							return password != null && passwordMatches.test(password);
						})
						.collect(Collectors.toList());
		return list;
	}

	/**
	 * checks whether the truststore of the given authentication data contains a certificate
	 * matching the given client certificate
	 */
	public static boolean hasMatchingTruststore(CertificateWrapper newClientCertificate, AuthenticationData data) {
		// Null authentication data or a missing truststore both lead to false.
		byte[] bytes = (data != null) ? data.getTruststore() : null;

		if (bytes != null) {
			try {
				KeyStoreWrapper keystore = KeyStoreWrapper
								.builder()
								.loadBytes(bytes)
								.open(AuthenticationData.STORE_PASS);

				// Scans every alias and returns on the first matching certificate; entries without
				// a certificate are skipped.
				Enumeration<String> aliases = keystore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					Optional<Certificate> certificate = keystore.getEntry(alias).getCertificate();
					if (certificate.isPresent() && matchesCertificate(newClientCertificate, certificate.get())) {
						return true;
					}

				}
			} catch (RuntimeException e) {
				// Any runtime failure while loading or reading the truststore counts as no match.
				log.trace("Could not handle truststore [{}]", Hex.toHexString(bytes), e);
				return false;
			}
		}
		return false;
	}


	/**
	 * A match is either the identical certificate, or a trusted X.509 certificate whose subject
	 * and subject key identifier equal the new certificate's issuer principal and authority key
	 * identifier, and whose public key verifies its signature. Non-X.509 trusted entries never
	 * match.
	 */
	public static boolean matchesCertificate(CertificateWrapper newClientCertificate, Certificate trustedCertificate) {

		// This holds the new certificate's issuer principal; below it is compared with the
		// trusted certificate's subject.
		Principal newIssuerPrincipal = newClientCertificate.getIssuerPrincipal();
		AuthorityKeyIdentifier newAuthorityKeyIdentifier = newClientCertificate.getAuthorityKeyIdentifier();

		// The identity check sits inside this branch, so a non-X.509 trusted entry returns false
		// even if it equals the client certificate.
		if (trustedCertificate instanceof X509Certificate) {
			CertificateWrapper trustedClientCertificate = null;

			if (newClientCertificate.getCertificate().equals(trustedCertificate)) {
				return true;
			}

			try {
				// If the trusted certificate cannot be wrapped, the result is false rather than an
				// exception.
				trustedClientCertificate = CertificateWrapper.fromCertificate((X509Certificate) trustedCertificate);
			} catch (IllegalArgumentException e) {
				log.trace("Could not handle trustedCertificate [{}]", trustedCertificate, e);
				return false;
			}

			Principal trustedSubjectPrincipal = trustedClientCertificate.getSubjectPrincipal();
			SubjectKeyIdentifier trustedSubjectKeyIdentifier = trustedClientCertificate.getSubjectKeyIdentifier();

			// The checks short-circuit, so signature verification runs only after the principals
			// and the key identifiers both agree.
			if (newIssuerPrincipal.equals(trustedSubjectPrincipal)) {
				if (Arrays.equals(newAuthorityKeyIdentifier.getKeyIdentifier(), trustedSubjectKeyIdentifier.getKeyIdentifier())
								&& isSignedBy(newClientCertificate, trustedCertificate)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only when the wrapped object is a Certificate that verifies against the
	 * issuer's public key. Any security or runtime exception gives false.
	 */
	private static boolean isSignedBy(CertificateWrapper certificate, Certificate issuer) {
		Object candidate = certificate.getCertificate();
		if (!(candidate instanceof Certificate)) {
			return false;
		}
		try {
			((Certificate) candidate).verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException | RuntimeException e) {
			log.trace("Could not verify certificate signature against [{}]", issuer, e);
			return false;
		}
	}

	/**
	 * Read from the config on each call, so config changes are seen at once.
	 */
	public AuthenticationMechanism getAuthenticationMechanism() {
		return this.connector.getConnectorConfig().getAuthenticationMechanism();
	}

	public AuthenticationData getDefaultAuthenticationData() {
		return this.connector.getConnectorConfig().getDefaultAuthenticationData();
	}

}
