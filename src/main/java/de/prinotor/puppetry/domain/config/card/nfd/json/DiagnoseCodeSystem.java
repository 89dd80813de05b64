/*
 * Names a code system and its version as two free strings, both null until set.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * The code system of a diagnosis.
 */
public class DiagnoseCodeSystem implements Serializable {

	/**
	 * Fixed at 1, so adding fields keeps old serialised forms readable.
	 */
	private static final long serialVersionUID = 1L;

	private String dcVersion;
	private String kennzeichenCodeSystem;

	public String getDcVersion() {
		return dcVersion;
	}

	public void setDcVersion(String dcVersion) {
		this.dcVersion = dcVersion;
	}

	public String getKennzeichenCodeSystem() {
		return kennzeichenCodeSystem;
	}

	public void setKennzeichenCodeSystem(String kennzeichenCodeSystem) {
		this.kennzeichenCodeSystem = kennzeichenCodeSystem;
	}
}
