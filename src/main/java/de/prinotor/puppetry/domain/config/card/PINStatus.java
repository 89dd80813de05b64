/*
 * Lists the states a card PIN can be in, each with the German label that getLabel returns for
 * display; InitialPinStatus and SMCKT use these as starting states.
 */
package de.prinotor.puppetry.domain.config.card;

/**
 * The state of a card's PIN.
 */
public enum PINStatus {
	NO_ERROR("Verifiziert möglich"),
	TRANSPORT_PIN("Transport-PIN"),
	WRONG_TRANSPORT_PIN("Falsche Transport-PIN"),
	LEER_PIN("Leer-PIN"),
	RETRY_COUNTER("Fehlbedienungszähler aktiv"),
	WRONG_PIN("Falsche PIN"),
	LAST_CHANCE("Letzter Versuch"),
	PASSWORD_DISABLED("PIN abgeschaltet"),
	PASSWORD_DISABLED_WRONG_PIN("PIN abgeschaltet, falsche PIN");

	private final String label;

	PINStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
