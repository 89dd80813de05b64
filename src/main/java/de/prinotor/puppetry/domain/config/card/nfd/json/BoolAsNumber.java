/*
 * Besides 1 and 0, EMPTY gives a third code, the empty string.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

/**
 * A yes/no value written as a number in the document.
 */
public enum BoolAsNumber {
	TRUE("1"),
	FALSE("0"),
	EMPTY("");

	private final String value;

	BoolAsNumber(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
