/*
 * Checked exception that always carries a ConError. The four constructors differ in whether the
 * message is the error's own text or a given one, and in whether a cause is chained.
 */
package de.prinotor.puppetry.domain;

import de.prinotor.puppetry.domain.config.connection.ConError;

/**
 * A connector error to be answered to the client system: it carries the {@link ConError} whose
 * code and text the fault reports.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ConError error;

	public ConnectorException(ConError error) {
		// error must not be null here, since its text is read for the message; the overloads with
		// an explicit message do not read it.
		super(error.getErrorText());
		this.error = error;
	}

	public ConnectorException(ConError error, String message) {
		super(message);
		this.error = error;
	}

	public ConnectorException(ConError error, String message, Throwable cause) {
		super(message, cause);
		this.error = error;
	}

	public ConnectorException(ConError error, Throwable cause) {
		super(error.getErrorText(), cause);
		this.error = error;
	}

	public ConError getError() {
		return error;
	}
}
