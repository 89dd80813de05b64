/*
 * Unchecked wrapper for failures while encrypting or decrypting an S/MIME part, built from a
 * message and a cause.
 */
package de.prinotor.dranovia.smime;

/**
 * Encrypting or decrypting an S/MIME part failed.
 */
public class SmimeEncryptException extends RuntimeException {

  private static final long serialVersionUID = -5012862287370406356L;

  public SmimeEncryptException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
