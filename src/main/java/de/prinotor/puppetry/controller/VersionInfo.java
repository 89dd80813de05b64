package de.prinotor.puppetry.controller;

/**
 * The versions of a part of the shipped configuration: of its test cases, of its test data and of
 * the specification the test cases are based on.
 */
public class VersionInfo {

	private String testCasesVersion;
	private String testDataVersion;
	private String basedOnSpec;

	public VersionInfo() {
	}

	public VersionInfo(String testCasesVersion, String testDataVersion, String basedOnSpec) {
		this.testCasesVersion = testCasesVersion;
		this.testDataVersion = testDataVersion;
		this.basedOnSpec = basedOnSpec;
	}

	public String getTestCasesVersion() {
		return testCasesVersion;
	}

	public void setTestCasesVersion(String testCasesVersion) {
		this.testCasesVersion = testCasesVersion;
	}

	public String getTestDataVersion() {
		return testDataVersion;
	}

	public void setTestDataVersion(String testDataVersion) {
		this.testDataVersion = testDataVersion;
	}

	public String getBasedOnSpec() {
		return basedOnSpec;
	}

	public void setBasedOnSpec(String basedOnSpec) {
		this.basedOnSpec = basedOnSpec;
	}
}
