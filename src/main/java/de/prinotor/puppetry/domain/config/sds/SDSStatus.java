/*
 * Describes the service directory variants a test can choose. Each entry has a German label and
 * flags for which version sets the directory lists, plus whether the current versions' host is
 * made unresolvable. All entries report the same connector product type version. The flags are
 * read through the is-getters, and changeHost applies the host variant.
 */
package de.prinotor.puppetry.domain.config.sds;

import de.prinotor.puppetry.domain.config.Version;

/**
 * Which service versions the connector's service directory lists: the current ones and, for tests
 * of the client systems' version selection, unreachable future or deprecated versions or current
 * versions on an unreachable host.
 */
public enum SDSStatus {
	/**
	 * current is true in every entry; only future, deprecated and invalidHost vary between them.
	 */
	SUPPORTED("Nur aktuelle Versionen", true, false, false, false),
	WITH_FUTURE("Aktuelle und zukünftige Versionen", true, true, false, false),
	WITH_DEPRECATED("Aktuelle und veraltete Versionen", true, false, true, false),
	ALL("Aktuelle, zukünftige und veraltete Versionen", true, true, true, false),
	INVALID_HOST("Aktuelle Versionen auf nicht erreichbarem Host", true, false, false, true);

	/**
	 * The product type version the directory reports for the connector.
	 */
	private static final Version CONNECTOR_PRODUCT_TYPE_VERSION = new Version(5, 0, 0);

	private final String label;
	private final boolean current;
	private final boolean future;
	private final boolean deprecated;
	private final boolean invalidHost;

	SDSStatus(String label, boolean current, boolean future, boolean deprecated, boolean invalidHost) {
		this.label = label;
		this.current = current;
		this.future = future;
		this.deprecated = deprecated;
		this.invalidHost = invalidHost;
	}

	public String getLabel() {
		return label;
	}

	public boolean isCurrent() {
		return current;
	}

	public boolean isFuture() {
		return future;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public Version getConnectorProductTypeVersion() {
		return CONNECTOR_PRODUCT_TYPE_VERSION;
	}

	/**
	 * The host the current version of the service (endpoint path uuid) is listed on: unchanged, or
	 * made unresolvable.
	 */
	public String changeHost(String hostname, String uuid) {
		// Appends ".invalid", a top-level name reserved so that it never resolves, only for
		// INVALID_HOST; e.g. "host1" becomes "host1.invalid".
		return invalidHost ? hostname + ".invalid" : hostname;
	}
}
