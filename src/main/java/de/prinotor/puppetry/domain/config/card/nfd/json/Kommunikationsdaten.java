/*
 * Three free-text contact fields, each null until set, with no format enforced on number or
 * address.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * Phone, fax and mail of a person.
 */
public class Kommunikationsdaten implements Serializable {

	private static final long serialVersionUID = 1L;

	private String telefonnummer;
	private String faxnummer;
	private String eMail;

	public String getTelefonnummer() {
		return telefonnummer;
	}

	public void setTelefonnummer(String telefonnummer) {
		this.telefonnummer = telefonnummer;
	}

	public String getFaxnummer() {
		return faxnummer;
	}

	public void setFaxnummer(String faxnummer) {
		this.faxnummer = faxnummer;
	}

	/**
	 * geteMail and seteMail form the bean property eMail, while a getter named getEMail would form
	 * a different property name.
	 */
	public String geteMail() {
		return eMail;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}
}
