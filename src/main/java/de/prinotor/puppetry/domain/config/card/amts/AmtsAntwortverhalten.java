/*
 * Maps each simulated answer to a connector error, with ERFOLGSFALL holding null. Every accessor
 * branches on that null, so for success callers get 0, a fixed text or an empty Optional instead
 * of an exception.
 */
package de.prinotor.puppetry.domain.config.card.amts;

import de.prinotor.puppetry.domain.config.connection.ConError;

import java.util.Optional;

/**
 * How the AMTS service answers for a card: successfully or with a configured error.
 */
public enum AmtsAntwortverhalten {
	ERFOLGSFALL(null),
	E6000(ConError.E6000),
	E6049(ConError.E6049),
	E6051(ConError.E6051),
	E6052(ConError.E6052),
	E6054(ConError.E6054),
	E6058(ConError.E6058),
	E6059(ConError.E6059),
	E6060(ConError.E6060),
	E6063(ConError.E6063),
	E6064(ConError.E6064),
	E6072(ConError.E6072);

	private final ConError conError;

	AmtsAntwortverhalten(ConError conError) {
		this.conError = conError;
	}

	/**
	 * The error code, 0 for success.
	 */
	public int getCode() {
		return conError != null ? conError.getCode() : 0;
	}

	public String getMessage() {
		// The message is the error code, one space, then the error text. ERFOLGSFALL gets the
		// fixed label Erfolgsfall instead.
		return conError != null ? conError.getCode() + " " + conError.getErrorText() : "Erfolgsfall";
	}

	public Optional<ConError> getOptConError() {
		return Optional.ofNullable(conError);
	}
}
