/*
 * Describes a service by name, abstract and version. Default methods derive its WSDL target
 * namespace from the name and a version.
 */
package de.prinotor.puppetry.domain;

import de.prinotor.puppetry.domain.config.Version;

/**
 * What the service directory lists of a connector service: its name, description, version and
 * target namespace.
 */
public interface ServiceEndpointVersionInfo {

	String getName();

	String getAbstract();

	Version getVersion();

	/**
	 * The WSDL namespace of the given version of this service; only major and minor are used.
	 */
	default String getTargetNamespace(Version version) {
		// Example: name X and version 2.3.1 give a namespace ending in /X/WSDL/v2.3. Versions that
		// differ only beyond minor therefore share one namespace.
		return "http://ws.dranovia.de/conn/" + getName() + "/WSDL/v" + version.getMajor() + "." + version.getMinor();
	}

	default String getTargetNamespace() {
		// Uses the version the service itself reports.
		return getTargetNamespace(getVersion());
	}
}
