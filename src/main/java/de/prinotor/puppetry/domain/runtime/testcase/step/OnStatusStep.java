/*
 * Passes the on flag of its definition through isOn, reading it anew on each call; the step holds
 * no state beyond TestCaseStep's.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.OnStatusStepDefinition;

/**
 * Running {@link OnStatusStepDefinition}: switches the connector on or off.
 */
public class OnStatusStep extends TestCaseStep {

	public OnStatusStep(OnStatusStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public OnStatusStepDefinition getDefinition() {
		return (OnStatusStepDefinition) super.getDefinition();
	}

	public boolean isOn() {
		return getDefinition().isOn();
	}
}
