/*
 * Report data for a whole test case set. Callers add each definition with its meta data. add
 * stores the pair in insertion order and raises exactly one of four counters, which the getters
 * expose; the set and the map are left out of JSON output.
 */
package de.prinotor.puppetry.domain.helper.test;

import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.testcase.MetaData;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The state of a set of test cases: each definition with the meta data of its last run, counted as
 * not supported (flagged so), untested (never run), successful or failed.
 */
public class TestCasesSummary extends ReportSummary {

	private final TestCases testCaseSet;
	private final Map<TestCaseDefinition, MetaData> testCases = new LinkedHashMap<>();
	private int successful;
	private int error;
	private int untested;
	private int unsupported;

	public TestCasesSummary(PuppetryInfo info, String redliningLabel, String basedOnSpec, TestCases testCaseSet) {
		super(info, redliningLabel, basedOnSpec);
		this.testCaseSet = testCaseSet;
	}

	public void add(TestCaseDefinition definition, MetaData metaData) {
		// Adding a definition twice replaces its meta data but counts it again, so the counters
		// can add up to more than the map's size.
		testCases.put(definition, metaData);
		// The checks run in this order, so the unsupported flag outranks everything and a missing
		// execution time outranks the result. A case flagged unsupported that ran successfully
		// counts only as unsupported.
		if (metaData.isUnsupportedFlag()) {
			unsupported++;
		} else if (metaData.getExecutionTime() == null) {
			untested++;
		} else if (metaData.isResult()) {
			successful++;
		} else {
			error++;
		}
	}

	@JsonIgnore
	public TestCases getTestCaseSet() {
		return testCaseSet;
	}

	/**
	 * @return the definitions in the order of the set, each with its meta data
	 */
	@JsonIgnore
	public Map<TestCaseDefinition, MetaData> getTestCases() {
		return Collections.unmodifiableMap(testCases);
	}

	public int getSuccessful() {
		return successful;
	}

	public int getError() {
		return error;
	}

	public int getUntested() {
		return untested;
	}

	public int getUnsupported() {
		return unsupported;
	}
}
