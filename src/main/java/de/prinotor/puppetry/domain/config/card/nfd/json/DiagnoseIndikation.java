/*
 * Describes the diagnosing party by kind, name, place and department. Diagnoses, implants,
 * allergies and communication disorders in this package all refer to it.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * Who diagnosed or indicated an entry: a physician or an institution.
 */
public class DiagnoseIndikation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null leaves the kind unset, while BAIArt.EMPTY stands for the empty code.
	 */
	private BAIArt art;
	private String name;
	private String ort;
	private String fachGebietAbteilung;

	public BAIArt getArt() {
		return art;
	}

	public void setArt(BAIArt art) {
		this.art = art;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrt() {
		return ort;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public String getFachGebietAbteilung() {
		return fachGebietAbteilung;
	}

	public void setFachGebietAbteilung(String fachGebietAbteilung) {
		this.fachGebietAbteilung = fachGebietAbteilung;
	}
}
