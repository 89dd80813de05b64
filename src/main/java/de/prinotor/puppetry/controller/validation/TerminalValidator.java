/*
 * Validates a card terminal: required identifiers and addresses, a ctId unique among the terminals
 * of all clients, and a slot count between zero and five inclusive.
 */
package de.prinotor.puppetry.controller.validation;

import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;

public class TerminalValidator extends ValidatorBase {

  public TerminalValidator(final PuppetryConfig config) {
    super(config);
  }

  public ValidationResult validate(final Terminal terminal) {
    final var result = new ValidationResult();
    checkNotEmpty(terminal.getCtId(), "ctId", result);
    checkCtIdUnique(terminal, result);
    checkNotEmpty(terminal.getName(), "name", result);
    checkNotEmpty(terminal.getIpv4Address(), "ipv4Address", result);
    checkNotEmpty(terminal.getIpv6Address(), "ipv6Address", result);
    checkNotEmpty(terminal.getMacAddress(), "macAddress", result);
    // Bounds are inclusive: 0 and 5 pass, while -1 or 6 produce an INVALID warning.
    checkRange(terminal.getNumberOfSlots(), 0, 5, "numberOfSlots", result);
    return result;
  }

  /**
   * Reports INVALID when i lies outside the closed interval min to max.
   */
  protected void checkRange(final int i, final int min, final int max, final String fieldName, final ValidationResult result) {
    if (i < min || i > max) {
      result.addWarning(fieldName, new Warning(WarningId.INVALID));
    }
  }

}
