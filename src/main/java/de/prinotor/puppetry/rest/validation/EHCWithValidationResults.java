/*
 * Pairs an eGK with the result of validating it so the REST interface returns both together; both
 * references are kept as given and the getters return them unchanged.
 */
package de.prinotor.puppetry.rest.validation;

import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.validation.ValidationResult;

/**
 * An eGK as the REST interface returns it, together with the warnings of its validation.
 */
public class EHCWithValidationResults {

    private final EHC ehc;

    private final ValidationResult validationResult;

    public EHCWithValidationResults(EHC ehc, ValidationResult validationResult) {
        this.ehc = ehc;
        this.validationResult = validationResult;
    }

    public EHC getEhc() {
        return ehc;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }
}
