/*
 * Lists the four error types of a connector error; getValue gives the capitalised trace form, e.g.
 * "Technical" rather than name()'s "TECHNICAL".
 */
package de.prinotor.puppetry.domain.config.connection;

/**
 * The error type of a connector error, with its value in the error trace.
 */
public enum ErrorType {
	TECHNICAL("Technical"),
	SECURITY("Security"),
	BUSINESS("Business"),
	INFRASTRUCTURE("Infrastructure");

	private final String value;

	ErrorType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
