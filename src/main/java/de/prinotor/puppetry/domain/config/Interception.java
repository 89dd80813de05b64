/*
 * Lists the ways a hook can take over an operation; getName returns the German display label, not
 * the constant name that name() returns.
 */
package de.prinotor.puppetry.domain.config;

/**
 * How a service hook intercepts the hooked operation.
 */
public enum Interception {
	/** the operation answers with the hook's service error */
	ERROR("Fehler"),
	/** the operation does not answer */
	NO_ANSWER("Keine Antwort"),
	/** the operation answers with the hook's interception data instead of its own response */
	REPLACE_RESPONSE("Antwort ersetzen");

	private final String name;

	Interception(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
