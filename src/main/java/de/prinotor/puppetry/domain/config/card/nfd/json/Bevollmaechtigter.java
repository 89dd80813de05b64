/*
 * Stores the name, first name and address of one authorised person, plus three contact strings,
 * with no format checks on phone, fax or mail.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * The holder of a lasting power of attorney.
 */
public class Bevollmaechtigter implements Serializable {

	private static final long serialVersionUID = 1L;

	private NFDMAdresse adresse;
	private String eMail;
	private String faxnummer;
	private String name;
	private String telefon;
	private String vorname;

	public NFDMAdresse getAdresse() {
		return adresse;
	}

	public void setAdresse(NFDMAdresse adresse) {
		this.adresse = adresse;
	}

	/**
	 * By the JavaBeans rules, geteMail and seteMail form the property eMail. A getter named
	 * getEMail would form the property EMail instead, which bean-based tools would see as a
	 * different name.
	 */
	public String geteMail() {
		return eMail;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	public String getFaxnummer() {
		return faxnummer;
	}

	public void setFaxnummer(String faxnummer) {
		this.faxnummer = faxnummer;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelefon() {
		return telefon;
	}

	public void setTelefon(String telefon) {
		this.telefon = telefon;
	}

	public String getVorname() {
		return vorname;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}
}
