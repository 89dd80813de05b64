/*
 * Checked exception for licence failures; Licence.checkExperation throws it with a formatted
 * message, and the second constructor keeps an underlying cause.
 */
package de.prinotor.commons.licence;

/**
 * Thrown when a licence cannot be read, is invalid or expired, or does not grant a requested
 * feature or application.
 */
public class LicenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenceException(final String message) {
        super(message);
    }

    public LicenceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
