/*
 * Passes through the flag of its definition, true to suppress events and false to let them
 * through, reading it anew on each call.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.SuppressEventsStepDefinition;

/**
 * Running {@link SuppressEventsStepDefinition}: suppresses the connector's events or lets them through.
 */
public class SuppressEventsStep extends TestCaseStep {

	public SuppressEventsStep(SuppressEventsStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public SuppressEventsStepDefinition getDefinition() {
		return (SuppressEventsStepDefinition) super.getDefinition();
	}

	public boolean isSuppressEvents() {
		return getDefinition().isSuppressEvents();
	}
}
