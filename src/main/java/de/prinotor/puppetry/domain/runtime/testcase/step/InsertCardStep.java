/*
 * Adds nothing to CardStep; slot, card, client and terminal come from the insert definition.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.InsertCardStepDefinition;

/**
 * Running {@link InsertCardStepDefinition}: plugs a card.
 */
public class InsertCardStep extends CardStep {

	public InsertCardStep(InsertCardStepDefinition definition, int index) {
		super(definition, index);
	}
}
