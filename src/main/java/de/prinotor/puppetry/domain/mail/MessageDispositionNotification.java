package de.prinotor.puppetry.domain.mail;

/**
 * Whether a mail requests a read receipt (Disposition-Notification-To).
 */
public enum MessageDispositionNotification {
	WITH_MESSAGE_DISPOSITION_NOTIFICATION, WITHOUT_MESSAGE_DISPOSITION_NOTIFICATION
}
