/*
 * Passes through the SDSStatus held by its definition, read anew on each call, and adds no state
 * of its own beyond TestCaseStep's timing and results.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.SdsStatusStepDefinition;
import de.prinotor.puppetry.domain.config.sds.SDSStatus;

/**
 * Running {@link SdsStatusStepDefinition}: sets the service directory's status.
 */
public class SdsStatusStep extends TestCaseStep {

	public SdsStatusStep(SdsStatusStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public SdsStatusStepDefinition getDefinition() {
		return (SdsStatusStepDefinition) super.getDefinition();
	}

	public SDSStatus getSdsStatus() {
		return getDefinition().getSdsStatus();
	}
}
