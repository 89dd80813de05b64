/*
 * Immutable pair of a test case and its set id, set once by the constructor and read through
 * getters; neither value is checked for null.
 */
package de.prinotor.puppetry.controller.testcase;

import de.prinotor.puppetry.domain.runtime.testcase.TestCase;

/**
 * The running test case as the REST API shows it, together with the id of the set it belongs to.
 */
public class ActiveTestCaseView {

	private final TestCase testCase;
	private final String testCaseSetId;

	public ActiveTestCaseView(TestCase testCase, String testCaseSetId) {
		this.testCase = testCase;
		this.testCaseSetId = testCaseSetId;
	}

	public String getTestCaseSetId() {
		return testCaseSetId;
	}

	public TestCase getTestCase() {
		return testCase;
	}
}
