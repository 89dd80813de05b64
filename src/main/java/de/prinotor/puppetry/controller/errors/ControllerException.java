/*
 * Wraps any throwable as a checked exception. Its message is the cause's toString, or null when
 * the cause is null.
 */
package de.prinotor.puppetry.controller.errors;

/**
 * A checked failure of a controller operation; the cause holds the reason.
 */
public class ControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControllerException(Throwable cause) {
        super(cause);
    }
}
