/*
 * Validates a security module card entry: required label, holder name, ICCSN, certificate expiry
 * and initial PIN status, plus ICCSN format and uniqueness of the label and ICCSN among all cards.
 */
package de.prinotor.puppetry.controller.validation;

import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.validation.ValidationResult;

public class SmcbValidator extends ValidatorBase {

  public SmcbValidator(final PuppetryConfig config) {
    super(config);
  }

  public ValidationResult validate(final SMCB smcb) {
    final var result = new ValidationResult();
    checkNotEmpty(smcb.getLabel(), "label", result);
    checkLabelUnique(smcb.getLabel(), smcb.getId(), result);
    checkNotNull(smcb.getIccsn(), "iccsn", result);
    checkIccsnFormat(smcb.getIccsn(), result);
    checkIccsnUnique(smcb, result);
    checkNotEmpty(smcb.getCardHolderName(), "cardHolderName", result);
    checkNotNull(smcb.getCertExpirationDate(), "certExpirationDate", result);
    // An expiry date earlier than the current moment is flagged; a null date is reported only by
    // the line above.
    checkDateNotInPast(smcb.getCertExpirationDate(), "certExpirationDate", result);
    checkNotNull(smcb.getInitialPinStatus(), "initialPinStatus", result);
    return result;
  }

}
