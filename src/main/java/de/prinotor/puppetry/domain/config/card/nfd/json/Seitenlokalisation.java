/*
 * Maps each body side to the short code written for it, and getValue returns that code.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

/**
 * The side of the body a diagnosis concerns; the value is its code in the document.
 */
public enum Seitenlokalisation {
	RECHTS("R"),
	LINKS("L"),
	BEIDSEITIG("B"),
	EMPTY("");

	private final String value;

	Seitenlokalisation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
