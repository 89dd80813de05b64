/*
 * Enumerates the event client's behaviours; each constant carries a display label that getLabel
 * returns.
 */
package de.prinotor.puppetry.domain.config;

/**
 * How the connector's CETP event client behaves towards the client systems.
 */
public enum EventClientBehaviour {
	/** events are sent as the CETP protocol defines */
	NORMAL("Normal");

	private final String label;

	EventClientBehaviour(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
