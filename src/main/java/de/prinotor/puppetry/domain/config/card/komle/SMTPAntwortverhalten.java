/*
 * Each constant pairs a full SMTP reply line with a short German label, and the reply line begins
 * with its three-digit code. For example, SPEICHER_VOLL gives "552 Speicherplatz erschöpft" with
 * the label "Speicherplatz erschöpft".
 */
package de.prinotor.puppetry.domain.config.card.komle;

/**
 * How the SMTP server answers the MAIL command of an account: the reply line it sends.
 */
public enum SMTPAntwortverhalten {
	ERFOLGSFALL("250 OK", "Erfolgsfall"),
	BENUTZERNAME_NICHT_VOLLSTAENDIG("553 Benutzername nicht vollständig", "Benutzername nicht vollständig"),
	FALSCHE_AUTHENTISIERUNG("535 Authentisierung fehlgeschlagen", "Falsche Authentisierung"),
	POSTFACH_NICHT_VERFUEGBAR("550 Postfach nicht verfügbar", "Postfach nicht verfügbar"),
	SPEICHER_VOLL("552 Speicherplatz erschöpft", "Speicherplatz erschöpft");

	private final String command;
	private final String message;

	SMTPAntwortverhalten(String command, String message) {
		this.command = command;
		this.message = message;
	}

	/**
	 * The SMTP reply line.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * The label without the code. For ERFOLGSFALL it differs from the reply text: "Erfolgsfall"
	 * against "250 OK".
	 */
	public String getMessage() {
		return message;
	}
}
