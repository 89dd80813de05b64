/*
 * getValue gives one letter, for example FEMALE gives "W" and UNDEFINED gives "X", while EMPTY
 * gives an empty string.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

/**
 * The gender of the insured person; the value is its code in the document.
 */
public enum Gender {
	MALE("M"),
	FEMALE("W"),
	DIVERSE("D"),
	UNDEFINED("X"),
	EMPTY("");

	private final String value;

	Gender(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
