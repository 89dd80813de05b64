/*
 * Passes the online flag of its definition through isOnline, reading it anew on each call; the
 * step holds no state beyond TestCaseStep's timing and results.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.OnlineStatusStepDefinition;

/**
 * Running {@link OnlineStatusStepDefinition}: puts the connector online or offline.
 */
public class OnlineStatusStep extends TestCaseStep {

	public OnlineStatusStep(OnlineStatusStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public OnlineStatusStepDefinition getDefinition() {
		return (OnlineStatusStepDefinition) super.getDefinition();
	}

	public boolean isOnline() {
		return getDefinition().isOnline();
	}
}
