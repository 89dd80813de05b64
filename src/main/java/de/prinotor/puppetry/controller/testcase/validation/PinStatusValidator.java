/*
 * Checks that every card registered under CARD has the PIN status named by PIN_STATUS. The PIN it
 * reads is the reference given by PIN_REF, resolved per card type, or else the card's basic PIN.
 * It passes only if all found cards match. It reports a conflict when some match and some don't,
 * and a plain mismatch when none do.
 */
package de.prinotor.puppetry.controller.testcase.validation;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;
import de.prinotor.puppetry.domain.runtime.PluggedCard;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinStatusValidator extends TestCaseStepValidator {

	private static final Logger LOG = LoggerFactory.getLogger(PinStatusValidator.class);

	public static final String PARAM_CARD = "CARD";

	public static final String PARAM_PIN_STATUS = "PIN_STATUS";

	public static final String PARAM_PIN_REF = "PIN_REF";

	@Override
	public ValidationResult validate() {
		//
		// Read parameters.
		//
		String cardId = getParameterAsString(PARAM_CARD);
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(cardId, "Parameter CARD is required!");

		String pinStatusParam = getParameterAsString(PARAM_PIN_STATUS);
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(pinStatusParam, "Parameter PIN_STATUS is required!");

		// Enum valueOf throws IllegalArgumentException for a name that is not a PINStatus
		// constant.
		PINStatus expectedPinStatus = PINStatus.valueOf(pinStatusParam);
		LOG.debug("Expected PIN-Status: {}", expectedPinStatus);

		String pinReffererence = getParameterAsString(PARAM_PIN_REF);

		//
		// Analyze parameters.
		//
		List<PluggedCard> plugged = getController().getConnector().findCardById(cardId);
		switch (plugged.size()) {
			case 0:
				LOG.error("Unable to resolve requested plugged card [id=" + cardId + "]");
				return new ValidationResult(false, "Die zu prüfende Karte konnte nicht ermittelt werden.");
			default:
				Boolean expectedResult = null;
				boolean conflictingResults = false;
				PINStatus pinStatus = null;
				for (PluggedCard pluggedCard : plugged) {
					// A given PIN_REF is resolved against each card's own type, so it may point to
					// different PINs on different cards.
					PINRef pinRef = (pinReffererence != null) ? PINRef.by(pinReffererence, pluggedCard.getCard().getCardType()) : pluggedCard.getBasicPINRef();
					LOG.debug("Checked PIN-Ref: {}", pinRef);

					pinStatus = pluggedCard.getPinStatus(pinRef);
					boolean result = (pinStatus == expectedPinStatus);
					// expectedResult is null before the first card and then takes that card's
					// result. Any later disagreement sets conflictingResults and fixes it at
					// false. Example: results true, false, true end as false with a conflict.
					if (expectedResult == null) {
						expectedResult = result;
					}
					else {
						if (expectedResult != result) {
							conflictingResults = true;
							expectedResult = false;
						}
					}
				}

				// The autoboxed true is Boolean.TRUE, so this comparison holds exactly when every
				// card matched.
				if (expectedResult == Boolean.TRUE) {
					LOG.info("Plugged card's PIN-Status '" + pinStatus + "' matches the exected PIN-Status '" + expectedPinStatus + "'.");
					return new ValidationResult(true,
							Formatter.format("Der PIN-Status der zu prüfenden Karte entspricht dem erwarteten PIN-Status '{}'.", expectedPinStatus));
				}

				if (conflictingResults) {
					LOG.error("Found multiple instances of requested plugged card [id=" + cardId + "]");
					return new ValidationResult(false, Formatter.format(
							"Die zu prüfende Karte konnte nicht eindeutig ermittelt werden. Nicht alle gefundenen Karten haben den erwarteten PIN-Status '{}'.",
							expectedPinStatus));
				}

				PluggedCard pluggedCard = plugged.get(0);
				LOG.error("Plugged card's PIN-Status '" + pinStatus + "' does not match the exected PIN-Status '" + expectedPinStatus + "'.");
				// Here all cards agreed on a mismatch. The status shown is the one read from the
				// last card.
				return new ValidationResult(false, Formatter.format("Der PIN-Status '{}' der zu prüfenden Karte entspricht nicht dem erwarteten PIN-Status '{}'.",
						pinStatus, expectedPinStatus));
		}
	}

}
