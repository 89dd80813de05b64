/*
 * Pairs a client's configuration with its validation result for the REST interface; which
 * constructor is used tells configured clients from running ones.
 */
package de.prinotor.puppetry.rest.validation;

import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.validation.ValidationResult;

/**
 * A client as the REST interface returns it: the client's configuration together with the
 * warnings of its validation and, for a client of the runtime, whether it is active.
 */
public class ClientWithValidationResults {

    private final Client client;

    private final ValidationResult validationResult;

    /**
     * Null for a configured client, set for a client of the runtime.
     */
    private final Boolean active;

    /**
     * A configured client carries no runtime state, so active stays null.
     */
    public ClientWithValidationResults(Client client, ValidationResult validationResult) {
        this.client = client;
        this.validationResult = validationResult;
        this.active = null;
    }

    /**
     * Unwraps the runtime client: its configuration becomes the client, and the runtime config's
     * isActive value is boxed into active. Neither the runtime client nor its runtime config may
     * be null.
     */
    public ClientWithValidationResults(RuntimeClient client, ValidationResult validationResult) {
        this.client = client.getClientConfig();
        this.validationResult = validationResult;
        this.active = client.getRuntimeConfig().isActive();
    }

    public Client getClient() {
        return client;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public Boolean getActive() {
        return active;
    }
}
