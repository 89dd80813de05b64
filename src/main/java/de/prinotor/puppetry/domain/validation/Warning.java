/*
 * Pairs a WarningId with its message; the one-argument constructor takes the kind's default text,
 * and toString prints the enum constant's name before the message, e.g. "INVALID: Der Wert ist
 * ungültig."
 */
package de.prinotor.puppetry.domain.validation;

/**
 * A validation warning: its kind and a message.
 */
public class Warning {

	private final WarningId id;
	private final String message;

	/**
	 * A warning with the default message of its kind.
	 */
	public Warning(WarningId id) {
		this(id, id.getDefaultMessage());
	}

	public Warning(WarningId id, String message) {
		this.id = id;
		this.message = message;
	}

	public WarningId getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return id + ": " + message;
	}
}
