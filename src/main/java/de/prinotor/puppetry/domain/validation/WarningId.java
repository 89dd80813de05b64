/*
 * Enumerates the warning kinds, each with the German text that Warning's one-argument constructor
 * uses as its message; Warning.toString prints the constant's name first, not this text.
 */
package de.prinotor.puppetry.domain.validation;

/**
 * The kind of a validation warning, with the text shown when the warning has no message of its
 * own.
 */
public enum WarningId {
	EMPTY("Das Feld darf nicht leer sein."),
	INVALID("Der Wert ist ungültig."),
	INVALID_SCHEMA("Die Daten entsprechen nicht dem Schema."),
	DUPLICATE("Der Wert ist bereits vergeben."),
	DATE_IN_PAST("Das Datum liegt in der Vergangenheit."),
	DATE_IN_FUTURE("Das Datum liegt in der Zukunft.");

	private final String defaultMessage;

	WarningId(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}
}
