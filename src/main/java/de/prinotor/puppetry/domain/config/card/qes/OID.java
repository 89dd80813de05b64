/*
 * Pairs each profession label with its OID string for the simulated certificate verification.
 */
package de.prinotor.puppetry.domain.config.card.qes;

/**
 * Profession OIDs a certificate verification can report for the card holder.
 */
public enum OID {
	/**
	 * Labels for people give the female and male form separated by a slash, while labels for
	 * places, such as Krankenhaus, are single words or phrases.
	 */
	ARZT("Ärztin/Arzt", "1.2.276.0.76.4.30"),
	ZAHNARZT("Zahnärztin/Zahnarzt", "1.2.276.0.76.4.31"),
	APOTHEKER("Apothekerin/Apotheker", "1.2.276.0.76.4.32"),
	PSYCHOTHERAPEUT("Psychotherapeutin/Psychotherapeut", "1.2.276.0.76.4.45"),
	PRAXIS_ARZT("Betriebsstätte Arzt", "1.2.276.0.76.4.50"),
	ZAHNARZTPRAXIS("Zahnarztpraxis", "1.2.276.0.76.4.51"),
	KRANKENHAUS("Krankenhaus", "1.2.276.0.76.4.53"),
	OEFFENTLICHE_APOTHEKE("Öffentliche Apotheke", "1.2.276.0.76.4.54");

	private final String professionItem;
	/**
	 * The OID is kept as a dotted String and nothing here parses it, so any comparison with it is
	 * by text.
	 */
	private final String oidReference;

	OID(String professionItem, String oidReference) {
		this.professionItem = professionItem;
		this.oidReference = oidReference;
	}

	public String getProfessionItem() {
		return professionItem;
	}

	public String getOidReference() {
		return oidReference;
	}
}
