/*
 * Extends SMCB so the REST response carries the card's own properties at top level next to its
 * validation result; the constructor copies every property from the given card.
 */
package de.prinotor.puppetry.rest.validation;

import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.validation.ValidationResult;

/**
 * An SMC-B/HBA as the REST interface returns it: the card's data together with the warnings of its
 * validation. It is a shallow copy, so its nested objects (KOM-LE data, QES data, certificates) are
 * those of the stored card, and changing them changes the stored card.
 */
public class SMCBWithValidationResults extends SMCB {

    private final ValidationResult validationResult;

    public SMCBWithValidationResults(SMCB smcb, ValidationResult validationResult) {
        // The id goes straight into the inherited field instead of through a setter. A property
        // added to SMCB must also be copied here, or responses built from this class will lack it.
        this.id = smcb.getId();
        setLabel(smcb.getLabel());
        setIccsn(smcb.getIccsn());
        setCardHolderName(smcb.getCardHolderName());
        setInitialPinStatus(smcb.getInitialPinStatus());
        setQesPinStatus(smcb.getQesPinStatus());
        setCertExpirationDate(smcb.getCertExpirationDate());
        setCardVersion(smcb.getCardVersion());
        setCardType(smcb.getCardType());
        setDescription(smcb.getDescription());
        setSubjectKeyPair(smcb.getSubjectKeyPair());
        setCertStore(smcb.getCertStore());
        setAdministrated(smcb.isAdministrated());
        setApplication(smcb.getApplication());
        setQesData(smcb.getQesData());
        setKomLeData(smcb.getKomLeData());
        setProtected(smcb.isProtected());
        setAdmission(smcb.getAdmission());
        // The validation result is kept by reference.
        this.validationResult = validationResult;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }
}
