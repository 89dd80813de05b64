/*
 * Holds the contact to notify in an emergency: a free designation, a first and last name, and a
 * list of communication entries, all null until set. Nothing is checked, so a contact with only a
 * designation and no name is accepted as it is.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.List;

/**
 * The person to notify in an emergency.
 */
public class NFDBenachrichtigungskontakt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bezeichnung;
	private String vorname;
	private String nachname;
	private List<Kommunikationsdaten> kommunikation;

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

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

	public List<Kommunikationsdaten> getKommunikation() {
		return kommunikation;
	}

	public void setKommunikation(List<Kommunikationsdaten> kommunikation) {
		this.kommunikation = kommunikation;
	}
}
