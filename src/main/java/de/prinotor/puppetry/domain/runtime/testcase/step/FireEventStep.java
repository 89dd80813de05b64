/*
 * Passes the topic and event parameters of its definition through, reading them anew on each call,
 * for the code that fires the event.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.FireEventStepDefinition;
import de.prinotor.puppetry.domain.config.Params;

/**
 * Running {@link FireEventStepDefinition}: fires an event.
 */
public class FireEventStep extends TestCaseStep {

	public FireEventStep(FireEventStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public FireEventStepDefinition getDefinition() {
		return (FireEventStepDefinition) super.getDefinition();
	}

	public String getTopic() {
		return getDefinition().getTopic();
	}

	public Params getEventParams() {
		return getDefinition().getEventParams();
	}
}
