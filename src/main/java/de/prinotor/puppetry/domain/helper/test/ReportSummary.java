/*
 * Base of the report data: each subclass passes the simulator info and the two labels up. The
 * constructor derives a SystemInfo from the info at that moment, so later changes to the info do
 * not show in the report.
 */
package de.prinotor.puppetry.domain.helper.test;

import de.prinotor.puppetry.domain.PuppetryInfo;

/**
 * What every test report states about the simulator: its system information, the version of the
 * test cases (redlining label) and the specification they are based on.
 */
public abstract class ReportSummary {

	private final SystemInfo systemInfo;
	private final String redliningLabel;
	private final String basedOnSpec;

	protected ReportSummary(PuppetryInfo info, String redliningLabel, String basedOnSpec) {
		this.systemInfo = new SystemInfo(info);
		this.redliningLabel = redliningLabel;
		this.basedOnSpec = basedOnSpec;
	}

	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	public String getRedliningLabel() {
		return redliningLabel;
	}

	public String getBasedOnSpec() {
		return basedOnSpec;
	}
}
