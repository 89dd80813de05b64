/*
 * Unchecked exception that carries only a message; its toString returns that message without the
 * class name.
 */
package de.prinotor.puppetry.controller.mail;

public class MailRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MailRuntimeException(String message) {
    super(message);
  }

  @Override
  public String toString() {
    return getMessage();
  }

}
