/*
 * Unchecked start-up failure of the service; its message and cause describe the reason.
 */
package de.prinotor.puppetry;

/**
 * Thrown when the service could not be started; the cause holds the reason.
 */
public class PuppetryStartException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PuppetryStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
