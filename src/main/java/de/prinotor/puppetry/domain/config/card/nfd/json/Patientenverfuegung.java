/*
 * Describes where a living will is kept: a storage address, a free description and the date of its
 * last update. The Date is stored by reference, so changing the passed object later also changes
 * this record.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.Date;

/**
 * Where the living will is kept.
 */
public class Patientenverfuegung implements Serializable {

	private static final long serialVersionUID = 1L;

	private NFDMAdresse ablageort;
	private String beschreibung;
	private Date letzteAktualisierung;

	public NFDMAdresse getAblageort() {
		return ablageort;
	}

	public void setAblageort(NFDMAdresse ablageort) {
		this.ablageort = ablageort;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}

	public Date getLetzteAktualisierung() {
		return letzteAktualisierung;
	}

	public void setLetzteAktualisierung(Date letzteAktualisierung) {
		this.letzteAktualisierung = letzteAktualisierung;
	}
}
