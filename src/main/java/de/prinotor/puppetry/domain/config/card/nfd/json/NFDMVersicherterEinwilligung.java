/*
 * Records the physician tied to the insured's consent by first name, last name and address only.
 * There is no institution or communication data here, and each part stays null until set.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * The physician who recorded the insured's consent.
 */
public class NFDMVersicherterEinwilligung implements Serializable {

	private static final long serialVersionUID = 1L;

	private String arztVorname;
	private String arztNachname;
	private NFDMAdresse adresse;

	public String getArztVorname() {
		return arztVorname;
	}

	public void setArztVorname(String arztVorname) {
		this.arztVorname = arztVorname;
	}

	public String getArztNachname() {
		return arztNachname;
	}

	public void setArztNachname(String arztNachname) {
		this.arztNachname = arztNachname;
	}

	public NFDMAdresse getAdresse() {
		return adresse;
	}

	public void setAdresse(NFDMAdresse adresse) {
		this.adresse = adresse;
	}
}
