/*
 * Lets callers get the client from any object offering one.
 */
package de.prinotor.puppetry.domain.resolver;

import de.prinotor.puppetry.domain.config.Client;

/**
 * Something that refers to a client, e.g. a test case step.
 */
public interface ClientAware {

	Client getClient();
}
