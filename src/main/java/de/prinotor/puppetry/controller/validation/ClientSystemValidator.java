/*
 * Checks a client system definition, reporting a missing or empty clientSystemId as an EMPTY
 * warning.
 */
package de.prinotor.puppetry.controller.validation;

import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.validation.ValidationResult;

public class ClientSystemValidator extends ValidatorBase {

  public ClientSystemValidator(final PuppetryConfig config) {
    super(config);
  }

  /**
   * Returns a fresh result; an empty result means the client system passed.
   */
  public ValidationResult validate(final ClientSystem clientSystem) {
    final var result = new ValidationResult();
    checkNotEmpty(clientSystem.getClientSystemId(), "clientSystemId", result);
    return result;
  }

}
