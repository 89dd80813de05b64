/*
 * Adds only a typed getDefinition; what the tester is told is read from the definition, such as
 * through getDescription.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.InfoStepDefinition;

/**
 * Running {@link InfoStepDefinition}: informs the tester.
 */
public class InfoStep extends TestCaseStep {

	public InfoStep(InfoStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public InfoStepDefinition getDefinition() {
		return (InfoStepDefinition) super.getDefinition();
	}
}
