package de.prinotor.puppetry.domain.mail;

/**
 * Whether a mail requests a read receipt (Disposition-Notification-To).
 */
public enum MessageDispositionNotification {
	WITH_MESSAGE_DISPOSITION_NOTIFICATION("Mit Lesebestätigung"),
	WITHOUT_MESSAGE_DISPOSITION_NOTIFICATION("Ohne Lesebestätigung");

	private final String message;

	MessageDispositionNotification(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
