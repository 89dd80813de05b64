/*
 * Validates a client entry before it is stored, collecting every finding into one ValidationResult
 * rather than stopping at the first. It checks the required fields, label uniqueness across cards
 * and clients, and whether another client already uses the same principal, client system and
 * workplace combination.
 */
package de.prinotor.puppetry.controller.validation;

import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;

public class ClientValidator extends ValidatorBase {

  public ClientValidator(final PuppetryConfig config) {
    super(config);
  }

  public ValidationResult validate(final Client client) {
    final var result = new ValidationResult();
    checkNotEmpty(client.getLabel(), "label", result);
    // The client's own id is passed so that its stored copy is not counted as a duplicate label.
    checkLabelUnique(client.getLabel(), client.getId(), result);
    checkNotEmpty(client.getClientSystemId(), "clientSystemId", result);
    checkNotEmpty(client.getPrincipalId(), "principalId", result);
    checkNotEmpty(client.getWorkplaceId(), "workplaceId", result);
    checkDuplicates(client, result);
    return result;
  }

  /**
   * Counts configured clients whose three non-empty ids all equal those of the given client. The
   * given client itself is not filtered out, so the warning needs a count above one. For example,
   * if two stored clients share the triple P1, CS1, W1, the count is 2 and the id field is
   * flagged.
   */
  protected void checkDuplicates(final Client client, final ValidationResult result) {
    final long count = config.getClients().parallelStream()
      .filter(c -> c.getPrincipalId() != null && !c.getPrincipalId().isEmpty())
      .filter(c -> c.getClientSystemId() != null && !c.getClientSystemId().isEmpty())
      .filter(c -> c.getWorkplaceId() != null && !c.getWorkplaceId().isEmpty())
      .filter(c -> c.getPrincipalId().equals(client.getPrincipalId()))
      .filter(c -> c.getClientSystemId().equals(client.getClientSystemId()))
      .filter(c -> c.getWorkplaceId().equals(client.getWorkplaceId()))
      .count();
    if (count > 1) {
      result.addWarning("id", new Warning(WarningId.DUPLICATE));
    }
  }

}
