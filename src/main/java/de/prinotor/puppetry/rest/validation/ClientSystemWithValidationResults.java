/*
 * Pairs a client system with the result of validating it so the REST interface can return both in
 * one object; the constructor keeps both references as given and the getters return them
 * unchanged.
 */
package de.prinotor.puppetry.rest.validation;

import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.validation.ValidationResult;

/**
 * A client system as the REST interface returns it, together with the warnings of its validation.
 */
public class ClientSystemWithValidationResults {

    private final ClientSystem clientSystem;

    private final ValidationResult validationResult;

    public ClientSystemWithValidationResults(ClientSystem clientSystem, ValidationResult validationResult) {
        this.clientSystem = clientSystem;
        this.validationResult = validationResult;
    }

    public ClientSystem getClientSystem() {
        return clientSystem;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }
}
