package de.prinotor.puppetry.domain.mail;

/**
 * Whether a mail requests delivery status notifications (SMTP NOTIFY).
 */
public enum DeliveryStatusNotification {
	WITH_DELIVERY_STATUS_NOTIFICATION("Mit Zustellbestätigung"),
	WITHOUT_DELIVERY_STATUS_NOTIFICATION("Ohne Zustellbestätigung");

	private final String message;

	DeliveryStatusNotification(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
