package de.prinotor.puppetry.controller.verification;

/**
 * Enum mapping all possible values for a confirmation level.
 */
public enum ConfirmationLevel {
	NONE,
	CONFIRMED,
	UNCONFIRMED,
}
