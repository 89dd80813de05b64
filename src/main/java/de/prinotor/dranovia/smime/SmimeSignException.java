/*
 * Unchecked wrapper for failures while signing or verifying an S/MIME part, built from a message
 * and a cause.
 */
package de.prinotor.dranovia.smime;

/**
 * Signing or verifying an S/MIME part failed.
 */
public class SmimeSignException extends RuntimeException {

  private static final long serialVersionUID = 2427165489520917781L;

  public SmimeSignException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
