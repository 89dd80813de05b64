/*
 * Parses a mail user name of '#'-separated parts and keeps the user name and the three context
 * ids. The address part and the optional trailing user id are not checked and are dropped.
 */
package de.prinotor.puppetry.domain.helper.mail;

/**
 * The parts of a KOM-LE mail user name 'benutzername#adresse#mandantId#clientsystemId#workplaceId#userId':
 * the account's user name and the call context whose plugged cards are searched for the account.
 * The user id at the end may be left out.
 */
public class MailUserWithContext {

	private static final String SEPARATOR = "#";

	private final String benutzername;
	private final String mandantId;
	private final String clientsystemId;
	private final String workplaceId;

	/**
	 * @throws InvalidUsernameException when the name has fewer than five or more than six parts, or
	 *                                  a part of the context is empty
	 */
	public MailUserWithContext(String mailUsername) {
		if (mailUsername == null) {
			throw new InvalidUsernameException("Kein Benutzername angegeben");
		}
		// The limit -1 keeps trailing empty parts. So 'a#b#m#c#w#' splits into six parts and is
		// accepted, and 'a#b#m#c#w' gives five. Without the limit, trailing '#'s would vanish and
		// the part count would change; an empty address part, as in 'a##m#c#w', also passes.
		final String[] parts = mailUsername.split(SEPARATOR, -1);
		if (parts.length < 5 || parts.length > 6 || parts[0].isEmpty() || parts[2].isEmpty()
				|| parts[3].isEmpty() || parts[4].isEmpty()) {
			throw new InvalidUsernameException("Ungültiger Benutzername: " + mailUsername);
		}
		this.benutzername = parts[0];
		this.mandantId = parts[2];
		this.clientsystemId = parts[3];
		this.workplaceId = parts[4];
	}

	public String getBenutzername() {
		return benutzername;
	}

	public String getMandantId() {
		return mandantId;
	}

	public String getClientsystemId() {
		return clientsystemId;
	}

	public String getWorkplaceId() {
		return workplaceId;
	}
}
