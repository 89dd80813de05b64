/*
 * Signals a code that matches no event constant, reporting its category and value, with an
 * optional cause.
 */
package de.prinotor.dranovia.connector.events;

import de.prinotor.commons.logging.slf4j.format.Formatter;

import java.util.function.Supplier;

public class UnknownEventException extends IllegalArgumentException {

	private static final long serialVersionUID = 3161253477141945884L;

	public UnknownEventException(final String category, final String value) {
		super(Formatter.format("Unknown {} event [{}]", new Object[] { category, value }));
	}

	public UnknownEventException(final String category, final String value, final Throwable cause) {
		super(Formatter.format("Unknown {} event [{}]", new Object[] { category, value }), cause);
	}

	/**
	 * Returns a Supplier so that orElseThrow builds the exception only when the lookup finds no
	 * match. fromCode passes STATE or CT as the category.
	 */
	public static final Supplier<UnknownEventException> unknownEvent(final String category, final String value) {
		return () -> new UnknownEventException(category, value);
	}
	
	public static final Supplier<UnknownEventException> unknownEvent(final String category, final String value, final Throwable cause) {
		return () -> new UnknownEventException(category, value, cause);
	}

}
