/*
 * Pairs a fixed definition and position with the data of the run: start and completion times set
 * when start and complete are called, and the validation results collected meanwhile. Subclasses
 * narrow getDefinition to their own definition type; the descriptive getters read straight from
 * the definition.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.validation.Validation;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A step of a running test case: its definition, when it was started and completed, and the
 * results of its validation and of the tester's comments.
 */
public abstract class TestCaseStep {

	private final TestCaseStepDefinition definition;
	private final int index;
	private Date start;
	private Date completion;
	/**
	 * Stays null until results are set or the first one is added, so readers must allow for null.
	 */
	private List<ValidationResult> validationResultList;

	/**
	 * @param definition the step's definition
	 * @param index      the step's position in its test case, from 0
	 */
	protected TestCaseStep(TestCaseStepDefinition definition, int index) {
		this.definition = definition;
		this.index = index;
	}

	@JsonIgnore
	public TestCaseStepDefinition getDefinition() {
		return definition;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * @return the number of the step as the tester sees it, from 1
	 */
	public int getStepNo() {
		return index + 1;
	}

	/**
	 * @return the step type, the name of its definition class without "StepDefinition", e.g.
	 *         "InsertCard"
	 */
	public String getType() {
		// Example: a FireEventStepDefinition gives FireEvent; every occurrence of the text is
		// removed, and a class name without it is returned whole.
		return definition.getClass().getSimpleName().replace("StepDefinition", "");
	}

	public String getShortDescription() {
		return definition.getShortDescription();
	}

	public String getDescription() {
		return definition.getDescription();
	}

	/**
	 * @return milliseconds to wait when the step is closed, or null
	 */
	public Long getClosingDelay() {
		return definition.getClosingDelay();
	}

	public Validation getValidation() {
		return definition.getValidation();
	}

	public void start() {
		// Takes the current time on each call, so calling it again overwrites the earlier time.
		start = new Date();
	}

	public void complete() {
		completion = new Date();
	}

	public Date getStart() {
		return start;
	}

	public Date getCompletion() {
		return completion;
	}

	public List<ValidationResult> getValidationResultList() {
		return validationResultList;
	}

	public void setValidationResultList(List<ValidationResult> validationResultList) {
		this.validationResultList = validationResultList;
	}

	public void addValidationResult(ValidationResult validationResult) {
		// Creates the list on first use; a list passed in through setValidationResultList is added
		// to directly, so the caller's list grows too.
		if (validationResultList == null) {
			validationResultList = new ArrayList<>();
		}
		validationResultList.add(validationResult);
	}
}
