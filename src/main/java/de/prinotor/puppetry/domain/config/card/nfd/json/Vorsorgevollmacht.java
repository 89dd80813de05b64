/*
 * Describes a lasting power of attorney: where it is kept, a description, when it was last
 * updated, and the authorised person. The first three fields match Patientenverfuegung field for
 * field. The two classes share no supertype, though, so a method that takes one cannot take the
 * other.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.Date;

/**
 * Where the lasting power of attorney is kept, and who holds it.
 */
public class Vorsorgevollmacht implements Serializable {

	private static final long serialVersionUID = 1L;

	private NFDMAdresse ablageort;
	private String beschreibung;
	private Date letzteAktualisierung;
	private Bevollmaechtigter bevollmaechtigter;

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

	public Bevollmaechtigter getBevollmaechtigter() {
		return bevollmaechtigter;
	}

	public void setBevollmaechtigter(Bevollmaechtigter bevollmaechtigter) {
		this.bevollmaechtigter = bevollmaechtigter;
	}
}
