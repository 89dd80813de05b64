/*
 * Holds one address for several emergency-data records: treating physicians, the consent
 * physician, and the storage places of the living will and the power of attorney. Every part,
 * including house number and postcode, is a String, so leading zeros and letters survive and
 * nothing is validated.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * An address.
 */
public class NFDMAdresse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String strasse;
	private String hausnummer;
	private String postleitzahl;
	private String ort;
	private String anschriftenzusatz;
	/**
	 * The country code is kept exactly as given; neither its format nor its case is checked.
	 */
	private String wohnsitzlaendercode;

	public String getStrasse() {
		return strasse;
	}

	public void setStrasse(String strasse) {
		this.strasse = strasse;
	}

	public String getHausnummer() {
		return hausnummer;
	}

	public void setHausnummer(String hausnummer) {
		this.hausnummer = hausnummer;
	}

	public String getPostleitzahl() {
		return postleitzahl;
	}

	public void setPostleitzahl(String postleitzahl) {
		this.postleitzahl = postleitzahl;
	}

	public String getOrt() {
		return ort;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public String getAnschriftenzusatz() {
		return anschriftenzusatz;
	}

	public void setAnschriftenzusatz(String anschriftenzusatz) {
		this.anschriftenzusatz = anschriftenzusatz;
	}

	public String getWohnsitzlaendercode() {
		return wohnsitzlaendercode;
	}

	public void setWohnsitzlaendercode(String wohnsitzlaendercode) {
		this.wohnsitzlaendercode = wohnsitzlaendercode;
	}
}
