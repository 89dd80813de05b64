/*
 * Each constant carries a German label returned by getMessage. In the configuration XML the
 * constant name is stored, not this label.
 */
package de.prinotor.puppetry.domain.config.card.komle;

/**
 * How the POP3 server answers the login of an account.
 */
public enum POP3Antwortverhalten {
	ERFOLGSFALL("Erfolgsfall"),
	FALSCHE_AUTHENTISIERUNG("Falsche Authentisierung"),
	POSTFACH_GESPERRT("Postfach gesperrt");

	private final String message;

	POP3Antwortverhalten(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
