/*
 * Single-getter interface, so callers collect ConError values the same way however many an
 * implementer holds.
 */
package de.prinotor.puppetry.domain;

import de.prinotor.puppetry.domain.config.connection.ConError;

import java.util.Collection;

/**
 * Anything that names a set of connector errors: a single error or a collection of them.
 */
public interface ConErrorSource {

	Collection<ConError> getErrors();
}
