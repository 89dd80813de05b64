/*
 * Maps each profession to the German text that getLabel returns. Card.getAdmission returns one of
 * these constants, while an SMC-KT returns null.
 */
package de.prinotor.puppetry.domain.config.card;

/**
 * The profession (role) of a card holder, as stated in the admission of the card's certificates.
 */
public enum Admission {
	VERSICHERTER("Versicherter"),
	ARZT("Arzt"),
	ZAHNARZT("Zahnarzt"),
	APOTHEKER("Apotheker"),
	PSYCHOTHERAPEUT("Psychotherapeut"),
	ANDERER_HEILBERUF("Anderer Heilberuf"),
	MITARBEITER_ARZT("Mitarbeiter Arztpraxis"),
	MITARBEITER_ZAHNARZT("Mitarbeiter Zahnarztpraxis"),
	MITARBEITER_KRANKENHAUS("Mitarbeiter Krankenhaus"),
	MITARBEITER_KRANKENKASSE("Mitarbeiter Krankenkasse"),
	MITARBEITER_APHOTEKE("Mitarbeiter Apotheke");

	private final String label;

	Admission(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
