/*
 * EMPTY carries an empty code, which is distinct from a null field. The other two constants use
 * their own names as code.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

/**
 * The kind of a treating party or of who diagnosed an entry; the value is its code in the document.
 */
public enum BAIArt {
	Arzt("Arzt"),
	Institution("Institution"),
	EMPTY("");

	private final String value;

	BAIArt(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
