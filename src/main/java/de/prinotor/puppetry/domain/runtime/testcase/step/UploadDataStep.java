/*
 * Runtime form of an upload-data step: it passes the definition and index to TestCaseStep, and the
 * getter casts the definition back, which relies on the constructor accepting only this type.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.UploadDataStepDefinition;

/**
 * Running {@link UploadDataStepDefinition}: the tester uploads data.
 */
public class UploadDataStep extends TestCaseStep {

	public UploadDataStep(UploadDataStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public UploadDataStepDefinition getDefinition() {
		return (UploadDataStepDefinition) super.getDefinition();
	}
}
