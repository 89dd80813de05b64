/*
 * Builds the runtime steps from the definition once, in definition order, then walks through them
 * with one index that only moves forward. Descriptive getters pass through to the definition; the
 * backup state is set from outside and stays null until then.
 */
package de.prinotor.puppetry.domain.runtime.testcase;

import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCaseState;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.runtime.testcase.step.TestCaseStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.TestCaseStepFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A run of a test case: its steps made from the definition, the step it is at, and the state of
 * the system taken before it started (restored when it ends).
 */
public class TestCase {

	private final TestCaseDefinition definition;
	private final List<TestCaseStep> steps = new ArrayList<>();
	private int currentStepIndex;
	private TestCaseState backupState;

	public TestCase(TestCaseDefinition definition) {
		this.definition = definition;
		// Each step gets its position from 0, which TestCaseStep turns into the step number index
		// + 1.
		int index = 0;
		for (TestCaseStepDefinition stepDefinition : definition.getSteps()) {
			steps.add(TestCaseStepFactory.createTestCaseStep(stepDefinition, index++));
		}
	}

	public String getId() {
		return definition.getId();
	}

	public String getName() {
		return definition.getName();
	}

	public String getShortDescription() {
		return definition.getShortDescription();
	}

	public String getDescription() {
		return definition.getDescription();
	}

	@JsonIgnore
	public TestCaseDefinition getDefinition() {
		return definition;
	}

	public TestCaseState getInitialState() {
		return definition.getInitialState();
	}

	@JsonIgnore
	public TestCaseState getBackupState() {
		return backupState;
	}

	public void setBackupState(TestCaseState backupState) {
		this.backupState = backupState;
	}

	public List<TestCaseStep> getSteps() {
		// A read-only view: callers can change the steps themselves but cannot add, remove or
		// reorder them, which keeps currentStepIndex pointing at the right step.
		return Collections.unmodifiableList(steps);
	}

	/**
	 * @return the index of the current step; the number of steps once the last one is closed
	 */
	public int getCurrentStepIndex() {
		return currentStepIndex;
	}

	/**
	 * @return the current step, or null once the last one is closed
	 */
	public TestCaseStep getCurrentStep() {
		return currentStepIndex < steps.size() ? steps.get(currentStepIndex) : null;
	}

	/**
	 * Moves on to the next step; after the last one there is no current step.
	 */
	public void nextStep() {
		// Example with 2 steps: the index goes 0, 1, then 2, where getCurrentStep gives null, and
		// further calls leave it at 2. With no steps it stays 0 and there is never a current step.
		if (currentStepIndex < steps.size()) {
			currentStepIndex++;
		}
	}
}
