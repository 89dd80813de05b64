/*
 * Report data for one test case run: the ReportSummary fields plus the run itself and its meta
 * data, both stored as given, without copying or null checks.
 */
package de.prinotor.puppetry.domain.helper.test;

import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.testcase.MetaData;
import de.prinotor.puppetry.domain.runtime.testcase.TestCase;

/**
 * What the report of one test case run is made from: the run and its meta data.
 */
public class TestCaseSummary extends ReportSummary {

	private final TestCase testCase;
	private final MetaData metaData;

	public TestCaseSummary(PuppetryInfo info, String redliningLabel, String basedOnSpec, TestCase testCase, MetaData metaData) {
		super(info, redliningLabel, basedOnSpec);
		this.testCase = testCase;
		this.metaData = metaData;
	}

	public TestCase getTestCase() {
		return testCase;
	}

	public MetaData getMetaData() {
		return metaData;
	}
}
