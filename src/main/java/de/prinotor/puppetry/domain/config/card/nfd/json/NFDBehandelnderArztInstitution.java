/*
 * Describes one treating physician or institution: a kind (BAIArt), an address, physician and
 * institution names, and a list of communication entries. Nothing ties the physician fields to the
 * institution field, so any mix of them can be set. All fields start null and are stored and
 * returned by reference, without copies.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.List;

/**
 * A treating physician or institution.
 */
public class NFDBehandelnderArztInstitution implements Serializable {

	private static final long serialVersionUID = 1L;

	private BAIArt art;
	private NFDMAdresse adresse;
	private String arztBezeichnung;
	private String institutionBezeichnung;
	private String arztVorname;
	private String arztNachname;
	/**
	 * This is the same list object the caller passed in, so adding to that list after
	 * setKommunikation also changes this record.
	 */
	private List<Kommunikationsdaten> kommunikation;

	public BAIArt getArt() {
		return art;
	}

	public void setArt(BAIArt art) {
		this.art = art;
	}

	public NFDMAdresse getAdresse() {
		return adresse;
	}

	public void setAdresse(NFDMAdresse adresse) {
		this.adresse = adresse;
	}

	public String getArztBezeichnung() {
		return arztBezeichnung;
	}

	public void setArztBezeichnung(String arztBezeichnung) {
		this.arztBezeichnung = arztBezeichnung;
	}

	public String getInstitutionBezeichnung() {
		return institutionBezeichnung;
	}

	public void setInstitutionBezeichnung(String institutionBezeichnung) {
		this.institutionBezeichnung = institutionBezeichnung;
	}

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

	public List<Kommunikationsdaten> getKommunikation() {
		return kommunikation;
	}

	public void setKommunikation(List<Kommunikationsdaten> kommunikation) {
		this.kommunikation = kommunikation;
	}
}
