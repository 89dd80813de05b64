/*
 * Unchecked exception that MailUserWithContext throws when a mail user name is missing or does not
 * split into its required parts.
 */
package de.prinotor.puppetry.domain.helper.mail;

/**
 * A mail user name that does not follow the format
 * 'benutzername#adresse#mandantId#clientsystemId#workplaceId#userId'.
 */
public class InvalidUsernameException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidUsernameException(String message) {
		super(message);
	}
}
