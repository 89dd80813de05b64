/*
 * Two-valued option of a mail; each constant carries a fixed German label that getMessage returns.
 */
package de.prinotor.puppetry.domain.mail;

/**
 * Whether a mail asks for a delivery status notification (NOTIFY= in the recipient suffix).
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
