/*
 * Lists the three severities of a connector error; getValue gives the trace form, e.g. "Warning"
 * for WARNING.
 */
package de.prinotor.puppetry.domain.config.connection;

/**
 * The severity of a connector error, with its value in the error trace.
 */
public enum Severity {
	ERROR("Error"),
	FATAL("Fatal"),
	WARNING("Warning");

	private final String value;

	Severity(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
