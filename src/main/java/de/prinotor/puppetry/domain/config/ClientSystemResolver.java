/*
 * Maps a client to its client system; PuppetryConfig implements this by matching client system
 * ids.
 */
package de.prinotor.puppetry.domain.config;

/**
 * Finds the client system a client belongs to.
 */
public interface ClientSystemResolver {

	ClientSystem getClientSystem(Client client);
}
