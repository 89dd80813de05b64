/*
 * getValue of VERDACHT returns "V", and EMPTY returns an empty string.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

/**
 * How certain a diagnosis is; the value is its code in the document.
 */
public enum Diagnosesicherheit {
	GESICHERT("G"),
	VERDACHT("V"),
	AUSGESCHLOSSEN("A"),
	ZUSTAND_NACH("Z"),
	EMPTY("");

	private final String value;

	Diagnosesicherheit(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
