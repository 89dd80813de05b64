/*
 * Manages the service hooks kept in each client's runtime configuration: lookup, creation, adding,
 * replacement, activation, removal and validation, plus finding the test cases that refer to a
 * hook. Every operation resolves the client through ClientManager and works directly on that
 * client's hook list, so changes land in the shared configuration without a separate save step.
 * Lookups by id throw IllegalArgumentException for a missing hook, so update, state change and
 * removal fail the same way.
 */
package de.prinotor.puppetry.controller;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.puppetry.controller.validation.ServiceHookValidator;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeClientConfig;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCases;
import de.prinotor.puppetry.domain.config.testcase.step.RaiseServiceHookStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.resolver.Reference;
import de.prinotor.puppetry.domain.validation.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The service hooks of the clients: operations of the connector's services that, for one client,
 * answer with an error or late.
 */
public class ContactService {

    private final PuppetryConfig config;
    private final ClientManager clientManager;

    public ContactService(PuppetryConfig config, ClientManager clientManager) {
        this.config = config;
        this.clientManager = clientManager;
    }

    public ServiceHook getServiceHook(String clientId, String serviceHookId) {
        // A null or empty id is rejected before any lookup, and an unknown id throws in
        // orElseThrow below.
        ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(serviceHookId, "ServiceHook's id must not be null");
        return hooksOf(clientId).getServiceHook(serviceHookId)
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("ServiceHook with id %s does not exist", serviceHookId)));
    }

    /**
     * @return a new, inactive hook for the client, not yet added
     */
    public ServiceHook createServiceHook(String clientId) {
        hooksOf(clientId);
        final ServiceHook serviceHook = new ServiceHook();
        // The label number is one past the current count, so a client with two hooks gets
        // "Service-Hook 3".
        serviceHook.setLabel("Service-Hook " + (hooksOf(clientId).getServiceHooks().size() + 1));
        return serviceHook;
    }

    public ServiceHook addServiceHook(String clientId, ServiceHook serviceHook) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(serviceHook, "ServiceHook must not be null");
        // A hook that already has an id is rejected. The id comes from
        // createPersistentServiceHook, and its result, not the argument, is stored and returned.
        ILLEGAL_ARGUMENT_VALIDATOR.isTrue(serviceHook.getId() == null || serviceHook.getId().isEmpty(),
                "A new ServiceHook must not have an id");
        final ServiceHook added = ServiceHook.createPersistentServiceHook(serviceHook);
        hooksOf(clientId).addServiceHook(added);
        return added;
    }

    /**
     * Replaces the client's hook that has the same id.
     */
    public ServiceHook updateServiceHook(String clientId, ServiceHook serviceHook) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(serviceHook, "ServiceHook must not be null");
        // This throws IllegalArgumentException when no hook has this id, so an update never adds a
        // hook.
        final ServiceHook existing = getServiceHook(clientId, serviceHook.getId());
        final RuntimeClientConfig hooks = hooksOf(clientId);
        final int index = hooks.getServiceHooks().indexOf(existing);
        // Setting at the found index keeps the hook's position in the list.
        hooks.getServiceHooks().set(index, serviceHook);
        return serviceHook;
    }

    public ServiceHook changeServiceHookState(String clientId, String serviceHookId, boolean active) {
        final ServiceHook serviceHook = getServiceHook(clientId, serviceHookId);
        // Changes the stored hook in place; nothing else is written.
        serviceHook.setActive(active);
        return serviceHook;
    }

    public void removeServiceHook(String clientId, String serviceHookId) {
        hooksOf(clientId).removeServiceHook(getServiceHook(clientId, serviceHookId));
    }

    public ValidationResult validateServiceHook(String clientId, ServiceHook serviceHook) {
        // A new validator is built on each call from the configuration and the current runtime
        // clients.
        return new ServiceHookValidator(config, clientManager.getRuntimeClients()).validate(clientId, serviceHook);
    }

    /**
     * @return the test cases that raise a hook for the same operation
     */
    public List<Reference<ServiceHook>> resolveServiceHookReferences(String clientId, String serviceHookId) {
        final ServiceHook serviceHook = getServiceHook(clientId, serviceHookId);
        final List<Reference<ServiceHook>> references = new ArrayList<>();
        for (TestCases testCases : config.getTestCasesList()) {
            for (TestCaseDefinition testCase : testCases.getTestCases()) {
                for (TestCaseStepDefinition step : testCase.getSteps()) {
                    // A step refers to this hook when it targets the same client and its hook has
                    // the same service method; the hook's id is not compared.
                    if (step instanceof RaiseServiceHookStepDefinition
                            && ((RaiseServiceHookStepDefinition) step).getClient() != null
                            && clientId.equals(((RaiseServiceHookStepDefinition) step).getClient().getId())
                            && ((RaiseServiceHookStepDefinition) step).getServiceHook() != null
                            && ((RaiseServiceHookStepDefinition) step).getServiceHook().getServiceMethod() == serviceHook.getServiceMethod()) {
                        references.add(new Reference<>("Testfall > " + testCase.getName(), testCase, serviceHook));
                        // This gives one reference per test case, however many of its steps match.
                        break;
                    }
                }
            }
        }
        return references;
    }

    private RuntimeClientConfig hooksOf(String clientId) {
        return clientManager.getRuntimeClient(clientId).getRuntimeConfig();
    }
}
