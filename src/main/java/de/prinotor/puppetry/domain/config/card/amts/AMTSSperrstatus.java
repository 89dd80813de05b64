/*
 * Each constant carries a German label returned by getMessage. JAXB writes the constant name, not
 * the label, so renaming a constant breaks stored configurations.
 */
package de.prinotor.puppetry.domain.config.card.amts;

/**
 * The simulated revocation state of the card's certificate as the AMTS service checks it; only
 * the valid states allow access.
 */
public enum AMTSSperrstatus {
	ONLINEPRUEFUNG_GUELTIG_ODER_NICHT_ERMITTELBAR("Online-Prüfung: gültig oder nicht ermittelbar"),
	OFFLINEPRUEFUNG_GUELTIG("Offline-Prüfung: gültig"),
	GESPERRT("Gesperrt");

	private final String message;

	AMTSSperrstatus(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
