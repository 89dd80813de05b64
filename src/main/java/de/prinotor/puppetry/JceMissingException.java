/*
 * Unchecked start-up failure for a Java installation without the unlimited Java Cryptography
 * Extension, carrying the underlying cause.
 */
package de.prinotor.puppetry;

/**
 * Thrown at start when the Java installation lacks the unlimited Java Cryptography Extension.
 */
public class JceMissingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JceMissingException(String message, Throwable cause) {
        super(message, cause);
    }
}
