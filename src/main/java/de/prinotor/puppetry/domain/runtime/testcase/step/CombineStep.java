/*
 * Wraps a combined definition and hands out its sub-step definitions as they are; they stay
 * definitions and are not turned into running steps here.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.CombineStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;

import java.util.List;

/**
 * Running {@link CombineStepDefinition}: runs its sub-steps as one step.
 */
public class CombineStep extends TestCaseStep {

	public CombineStep(CombineStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public CombineStepDefinition getDefinition() {
		return (CombineStepDefinition) super.getDefinition();
	}

	public List<TestCaseStepDefinition> getSteps() {
		return getDefinition().getSteps();
	}
}
