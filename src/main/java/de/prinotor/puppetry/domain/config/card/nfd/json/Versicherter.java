/*
 * Holds the personal data of the insured person: name parts, title, insurance id, gender and birth
 * date. The name parts are stored separately and never joined here. Whoever builds a full name
 * decides how titel, vorsatzwort, vorname, nachname and namenszusatz are ordered.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.Date;

/**
 * The insured person.
 */
public class Versicherter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String vorname;
	private String nachname;
	private String namenszusatz;
	private String titel;
	/**
	 * The insurance id is a plain String; its format is not tested.
	 */
	private String versichertenID;
	private String vorsatzwort;
	private Gender geschlecht;
	/**
	 * The Date is stored by reference, so a caller that later changes the passed Date changes the
	 * birth date here too.
	 */
	private Date geburtsdatum;

	public String getVorname() {
		return vorname;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public String getNachname() {
		return nachname;
	}

	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	public String getNamenszusatz() {
		return namenszusatz;
	}

	public void setNamenszusatz(String namenszusatz) {
		this.namenszusatz = namenszusatz;
	}

	public String getTitel() {
		return titel;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}

	public String getVersichertenID() {
		return versichertenID;
	}

	public void setVersichertenID(String versichertenID) {
		this.versichertenID = versichertenID;
	}

	public String getVorsatzwort() {
		return vorsatzwort;
	}

	public void setVorsatzwort(String vorsatzwort) {
		this.vorsatzwort = vorsatzwort;
	}

	public Gender getGeschlecht() {
		return geschlecht;
	}

	public void setGeschlecht(Gender geschlecht) {
		this.geschlecht = geschlecht;
	}

	public Date getGeburtsdatum() {
		return geburtsdatum;
	}

	public void setGeburtsdatum(Date geburtsdatum) {
		this.geburtsdatum = geburtsdatum;
	}
}
