/*
 * Captures, once at construction, the product and configuration versions of a PuppetryInfo and two
 * properties of its licence; the getters return these stored strings.
 */
package de.prinotor.puppetry.domain.helper.test;

import de.prinotor.commons.licence.Licence;
import de.prinotor.puppetry.domain.PuppetryInfo;

/**
 * The simulator a test report was made with: its product and configuration version, and the
 * manufacturer of the primary system (with its reference number) the licence is issued to.
 */
public class SystemInfo {

	/** licence property naming the manufacturer of the primary system */
	public static final String PS_MANUFACTURER_PROPERTY = "psManufacturer";
	/** licence property holding the manufacturer's reference number */
	public static final String PS_REFERENCE_NUMBER_PROPERTY = "psReferenceNumber";

	private final String productVersion;
	private final String configurationVersion;
	private final String psManufacturer;
	private final String psReferencenumber;

	/**
	 * info must not be null, because its getters are called right away.
	 */
	public SystemInfo(PuppetryInfo info) {
		this.productVersion = info.getVersion();
		this.configurationVersion = info.getConfigurationVersion();
		Licence licence = info.getLicence();
		// With no licence, or a licence lacking the property, both manufacturer fields become
		// empty strings, not null, so callers never have to check these two for null.
		this.psManufacturer = licence != null ? licence.getProperties().getProperty(PS_MANUFACTURER_PROPERTY, "") : "";
		this.psReferencenumber = licence != null ? licence.getProperties().getProperty(PS_REFERENCE_NUMBER_PROPERTY, "") : "";
	}

	public String getProductVersion() {
		return productVersion;
	}

	public String getConfigurationVersion() {
		return configurationVersion;
	}

	public String getPsManufacturer() {
		return psManufacturer;
	}

	public String getPsReferencenumber() {
		return psReferencenumber;
	}
}
