/*
 * Maps each insurance kind to a numeric code held as a String, plus a German label. Only 1, 3 and
 * 5 exist, so byId("2") throws IllegalArgumentException.
 */
package de.prinotor.puppetry.domain.config.card.ehc;

/**
 * The kind of insurance of an insured person, with its code in the insurance data.
 */
public enum InsuranceType {
	MEMBER("1", "Mitglied"),
	FAMILY_INSURED("3", "Familienversicherter"),
	PENSIONER("5", "Rentner");

	private final String id;
	private final String label;

	InsuranceType(String id, String label) {
		this.id = id;
		this.label = label;
	}

	/**
	 * @throws IllegalArgumentException for an unknown code
	 */
	public static InsuranceType byId(String id) {
		// Uses String equals with no trimming, so byId("5") gives PENSIONER while "5 " or null
		// matches nothing and throws.
		for (InsuranceType type : values()) {
			if (type.id.equals(id)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown insurance type " + id);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
