/*
 * Each constant pairs a consent version string with the classpath location of its XSD. V1_0 is the
 * only constant, and its version string comes from SchemaVersions rather than a literal.
 */
package de.prinotor.puppetry.controller.amts;

import de.prinotor.puppetry.domain.config.SchemaVersions;

/**
 * Versions of the eMP/AMTS consent document (Einwilligung): the version written into a new
 * consent and the schema a consent sent by WriteConsent is checked against.
 */
public enum EinwilligungVersion {

	V1_0(SchemaVersions.AMTS_EINWILLIGUNG, "/fa/amtss/AMTS_Einwilligung_Document_v1_0.xsd");

	private final String version;

	/**
	 * Classpath path of the schema of this version.
	 */
	private final String xsdResource;

	private EinwilligungVersion(String version, String xsdResource) {
		this.version = version;
		this.xsdResource = xsdResource;
	}

	public String getVersion() {
		return this.version;
	}

	public String getXsdResource() {
		return this.xsdResource;
	}
}
