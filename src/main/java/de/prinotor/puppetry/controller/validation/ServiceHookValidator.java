/*
 * Validates a service hook for one client, requiring a service and rejecting a second hook with
 * the same service and service method on that client. Hooks are looked up in the runtime
 * configuration of the matching runtime client, not in the persisted config.
 */
package de.prinotor.puppetry.controller.validation;

import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;

import java.util.List;

public class ServiceHookValidator extends ValidatorBase {

  /**
   * The runtime clients searched by client id. The list must contain the client being validated.
   */
  private final List<RuntimeClient> runtimeClients;

  public ServiceHookValidator(final PuppetryConfig config, final List<RuntimeClient> runtimeClients) {
    super(config);
    this.runtimeClients = runtimeClients;
  }

  public ValidationResult validate(final String clientId, final ServiceHook serviceHook) {
    final var result = new ValidationResult();
    checkNotNull(serviceHook.getService(), "service", result);
    checkDuplicateServiceHook(clientId, serviceHook, result);
    return result;
  }

  /**
   * If no runtime client has clientId, get() throws NoSuchElementException. The hook's own id is
   * excluded, so editing a hook does not clash with its stored version. Service and method are
   * compared with ==, which assumes they are enum or otherwise identity-comparable values. Any
   * remaining match raises a DUPLICATE warning on serviceMethod.
   */
  protected void checkDuplicateServiceHook(final String clientId, final ServiceHook serviceHook, final ValidationResult result) {
    final RuntimeClient runtimeClient = runtimeClients.parallelStream()
            .filter(r -> clientId.equals(r.getClientConfig().getId()))
            .findFirst()
            .get();
    final long hookCount = runtimeClient.getRuntimeConfig().getServiceHooks().parallelStream()
      .filter(serviceHook2 -> !serviceHook2.getId().equals(serviceHook.getId()))
      .filter(serviceHook2 -> serviceHook2.getService() == serviceHook.getService())
      .filter(serviceHook2 -> serviceHook2.getServiceMethod() == serviceHook.getServiceMethod())
      .count();
    if (hookCount > 0) {
      result.addWarning("serviceMethod", new Warning(WarningId.DUPLICATE));
    }
  }

}
