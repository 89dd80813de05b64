/*
 * Lists the simulated results of a certificate check, each with a display text and, for every
 * result except VALID, the connector error it stands for. Only VALID uses the String constructor,
 * so only VALID has a null ConError. Every other entry copies its text from its ConError when the
 * enum loads, and getDescription appends that error's code.
 */
package de.prinotor.puppetry.domain.config.card.qes;

import de.prinotor.puppetry.domain.config.connection.ConError;

/**
 * Simulated outcomes of verifying the certificate of a card. Entries without a ConError carry
 * their own German text; the E-entries take their text and code from a ConError.
 */
public enum VerifyCertificate {
	VALID("Zertifikat gültig"),
	INCONCLUSIVE_1028_OCSP_CHECK_REVOCATION_FAILED(ConError.W1028_OCSP_CHECK_REVOCATION_FAILED),
	INCONCLUSIVE_1032_OCSP_NOT_AVAILABLE(ConError.E1032_OCSP_NOT_AVAILABLE),
	INVALID_1021_CERTIFICATE_NOT_VALID_TIME(ConError.E1021_CERTIFICATE_NOT_VALID_TIME),
	INVALID_1024_CERTIFICATE_NOT_VALID_MATH(ConError.E1024_OCSP_CHECK_REVOCATION_FAILED),
	INVALID_1044_CERT_UNKNOWN(ConError.W1044_CERT_UNKNOWN),
	INVALID_1047_CERT_REVOKED(ConError.W1047_CERT_REVOKED);

	private final String value;
	private final ConError conError;

	VerifyCertificate(String value) {
		this.value = value;
		this.conError = null;
	}

	VerifyCertificate(ConError conError) {
		// The text is read once, during enum initialisation. A null ConError here would make
		// loading the whole enum fail with a NullPointerException.
		this.value = conError.getErrorText();
		this.conError = conError;
	}

	public String getValue() {
		return value;
	}

	public ConError getConError() {
		return conError;
	}

	/**
	 * Error entries read "<error text> (Fehlercode <code>)". Entries without a ConError return
	 * their text unchanged.
	 */
	public String getDescription() {
		return value + (conError != null ? " (Fehlercode " + conError.getCode() + ")" : "");
	}
}
