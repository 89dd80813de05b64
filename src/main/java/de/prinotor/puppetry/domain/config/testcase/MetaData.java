/*
 * Stores the result of a test case's last run as the XML root element metaData, with each field as
 * a child element. Once built it has no setters. The seven-argument constructor records a run, the
 * one-argument constructor makes the entry of a test case that has not run yet, and the no-arg
 * constructor serves JAXB.
 */
package de.prinotor.puppetry.domain.config.testcase;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The stored outcome of the last run of a test case (its ".meta" file): when it ran, whether it
 * passed, whether it is flagged as not supported, the set it belongs to, the name of its report
 * file and the primary system the report was made for. A test case that never ran has no execution
 * time.
 */
@XmlRootElement(name = "metaData")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaData {

	private Date executionTime;
	private boolean result;
	private boolean unsupportedFlag;
	private String testCaseSetId;
	private String reportFileName;
	private String reportPSName;
	private String reportPSVersion;

	public MetaData() {
	}

	/**
	 * Leaves executionTime null and both result and unsupportedFlag false.
	 */
	public MetaData(String testCaseSetId) {
		this.testCaseSetId = testCaseSetId;
	}

	public MetaData(Date executionTime, boolean result, boolean unsupportedFlag, String testCaseSetId, String reportFileName,
			String reportPSName, String reportPSVersion) {
		// Keeps the passed Date object itself, so a later change to that object would change the
		// stored time.
		this.executionTime = executionTime;
		this.result = result;
		this.unsupportedFlag = unsupportedFlag;
		this.testCaseSetId = testCaseSetId;
		this.reportFileName = reportFileName;
		this.reportPSName = reportPSName;
		this.reportPSVersion = reportPSVersion;
	}

	public Date getExecutionTime() {
		return executionTime;
	}

	public boolean isResult() {
		return result;
	}

	public boolean isUnsupportedFlag() {
		return unsupportedFlag;
	}

	public String getTestCaseSetId() {
		return testCaseSetId;
	}

	public String getReportFileName() {
		return reportFileName;
	}

	public String getReportPSName() {
		return reportPSName;
	}

	public String getReportPSVersion() {
		return reportPSVersion;
	}
}
