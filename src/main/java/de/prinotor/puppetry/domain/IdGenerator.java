/*
 * Stateless utility with a private constructor; its one method returns a new random UUID in the
 * standard 36-character string form.
 */
package de.prinotor.puppetry.domain;

import java.util.UUID;

/**
 * Generates the ids of persisted configuration entities.
 */
public final class IdGenerator {

	private IdGenerator() {
	}

	public static String generateId() {
		return UUID.randomUUID().toString();
	}
}
