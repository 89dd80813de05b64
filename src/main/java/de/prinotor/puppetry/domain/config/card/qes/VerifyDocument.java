/*
 * Lists the simulated results of a signature check. Three plain results (VALID, INCONCLUSIVE,
 * INVALID) carry their own text, and each E-entry is bound to one connector error. Text and error
 * are fixed when the enum loads. getValue returns the bare text, and getDescription adds the error
 * code for the E-entries only.
 */
package de.prinotor.puppetry.domain.config.card.qes;

import de.prinotor.puppetry.domain.config.connection.ConError;

/**
 * Simulated outcomes of verifying a signed document. Entries without a ConError carry their own
 * German text; the E-entries take their text and code from a ConError.
 */
public enum VerifyDocument {
	VALID("Signatur gültig"),
	INCONCLUSIVE("Signatur nicht abschließend prüfbar"),
	INVALID("Signatur ungültig"),
	E4000(ConError.E4000_SYNTAX),
	E4004(ConError.E4004_INVALID_PRINCIPAL_ID),
	E4005(ConError.E4005_INVALID_CLIENTSYSTEM_ID),
	E4006(ConError.E4006_INVALID_WORKPLACE_ID),
	E4010(ConError.E4010_INVALID_PRINCIPAL_CLIENTSYSTEM),
	E4011(ConError.E4011_INVALID_PRINCIPAL_WORKPLACE),
	E4012(ConError.E4012_INVALID_PRINCIPAL_TERMINAL),
	E4014(ConError.E4014_INVALID_PRINCIPAL_CLIENTSYSTEM_WORKPLACE),
	E4001(ConError.E4001_INTERNAL),
	E4111(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT),
	E4115(ConError.E4115_INVALID_SIGNATURE);

	private final String value;
	/**
	 * Null for VALID, INCONCLUSIVE and INVALID, so callers of getConError must allow for null.
	 */
	private final ConError conError;

	VerifyDocument(String value) {
		this.value = value;
		this.conError = null;
	}

	VerifyDocument(ConError conError) {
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
		// For INVALID the result is just "Signatur ungültig", with no code part.
		return value + (conError != null ? " (Fehlercode " + conError.getCode() + ")" : "");
	}
}
