/*
 * Maps each gender to a one-letter code and a German label. byId scans the constants and compares
 * codes exactly, so a lower-case m or a null code ends in IllegalArgumentException.
 */
package de.prinotor.puppetry.domain.config.card.ehc;

/**
 * The gender of an insured person, with its code in the insured's data.
 */
public enum Gender {
	MAN("M", "männlich"),
	WOMAN("W", "weiblich"),
	DIVERSE("D", "divers"),
	UNDEFINED("X", "unbestimmt");

	private final String id;
	private final String label;

	Gender(String id, String label) {
		this.id = id;
		this.label = label;
	}

	/**
	 * @throws IllegalArgumentException for an unknown code
	 */
	public static Gender byId(String id) {
		// The scan is linear over the four constants. For example, byId("D") returns DIVERSE.
		for (Gender gender : values()) {
			if (gender.id.equals(id)) {
				return gender;
			}
		}
		throw new IllegalArgumentException("Unknown gender " + id);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
