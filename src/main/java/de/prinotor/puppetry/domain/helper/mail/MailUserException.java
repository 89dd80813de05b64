/*
 * Unchecked exception carrying a message about a mail user that could not be resolved.
 */
package de.prinotor.puppetry.domain.helper.mail;

/**
 * No call context or no plugged card could be found for a mail user.
 */
public class MailUserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MailUserException(String message) {
		super(message);
	}
}
