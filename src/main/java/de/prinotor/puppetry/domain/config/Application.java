/*
 * Enum of applications, each pairing an upper-case folder name with a lower-case file name suffix.
 */
package de.prinotor.puppetry.domain.config;

/**
 * The parts of the simulator that have their own test data and test cases. Each has its folder in
 * a configuration folder and the suffix of its files there (testData_&lt;suffix&gt;.xml,
 * testCases_&lt;suffix&gt;.xml).
 */
public enum Application {
	VSDM("VSDM", "vsdm"),
	NFDM("NFDM", "nfdm"),
	/**
	 * For EMP_AMTS and KOM_LE the constant name differs from the folder name, so files must be
	 * found through getFoldername and getFilenameSuffix, never name().
	 */
	EMP_AMTS("AMTS", "amts"),
	KOM_LE("KOMLE", "komle"),
	QES("QES", "qes"),
	TBAUTH("TBAUTH", "tbauth");

	private final String foldername;
	private final String filenameSuffix;

	Application(String foldername, String filenameSuffix) {
		this.foldername = foldername;
		this.filenameSuffix = filenameSuffix;
	}

	public String getFoldername() {
		return foldername;
	}

	public String getFilenameSuffix() {
		return filenameSuffix;
	}
}
