/*
 * Three plain constants with no data, stored in the configuration XML by name.
 */
package de.prinotor.puppetry.domain.config.card.nfd;

/**
 * The simulated outcome of checking the signature of the emergency data.
 */
public enum VerificationResult {
	VALID, INVALID, INCONCLUSIVE
}
