/*
 * Adds nothing to CardStep; slot, card, client and terminal come from the eject definition.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.EjectCardStepDefinition;

/**
 * Running {@link EjectCardStepDefinition}: ejects a card.
 */
public class EjectCardStep extends CardStep {

	public EjectCardStep(EjectCardStepDefinition definition, int index) {
		super(definition, index);
	}
}
