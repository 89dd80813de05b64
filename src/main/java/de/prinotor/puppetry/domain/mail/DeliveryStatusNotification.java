package de.prinotor.puppetry.domain.mail;

/**
 * Whether a mail requests delivery status notifications (SMTP NOTIFY).
 */
public enum DeliveryStatusNotification {
	WITH_DELIVERY_STATUS_NOTIFICATION, WITHOUT_DELIVERY_STATUS_NOTIFICATION
}
