/*
 * Pairs a service hook with the result of validating it so the REST interface returns both in one
 * object; the constructor keeps both references as given and the getters return them unchanged.
 */
package de.prinotor.puppetry.rest.validation;

import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.validation.ValidationResult;

/**
 * A service hook as the REST interface returns it, together with the warnings of its validation.
 */
public class ServiceHookWithValidationResults {

    private final ServiceHook serviceHook;

    private final ValidationResult validationResult;

    public ServiceHookWithValidationResults(ServiceHook serviceHook, ValidationResult validationResult) {
        this.serviceHook = serviceHook;
        this.validationResult = validationResult;
    }

    public ServiceHook getServiceHook() {
        return serviceHook;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }
}
