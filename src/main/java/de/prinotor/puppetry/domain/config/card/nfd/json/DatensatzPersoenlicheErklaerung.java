/*
 * Root object of the personal declarations: an id, a last-update stamp split into two Date fields,
 * the insured person, the consent, and declarations on donation, power of attorney and living
 * will. DPEDetail holds it, so every class reachable from here must stay Serializable for the
 * whole graph to be serialised.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.Date;

/**
 * The personal declarations (DPE) of a card, as the card editor shows them.
 */
public class DatensatzPersoenlicheErklaerung implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Both fields are full java.util.Date instants. Nothing here ties them together or clears the
	 * unused part, so readers decide which parts of each to take.
	 */
	private Date letzteAktualisierungDate;
	private Date letzteAktualisierungTime;
	private Versicherter versicherter;
	private NFDMVersicherterEinwilligung versicherterEinwilligung;
	private GewebeOrganspendeerklaerung gewebeOrganspendeerklaerung;
	private Vorsorgevollmacht vorsorgevollmacht;
	private Patientenverfuegung patientenverfuegung;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the stored Date object itself, which is mutable, so changing it changes this record.
	 */
	public Date getLetzteAktualisierungDate() {
		return letzteAktualisierungDate;
	}

	public void setLetzteAktualisierungDate(Date letzteAktualisierungDate) {
		this.letzteAktualisierungDate = letzteAktualisierungDate;
	}

	public Date getLetzteAktualisierungTime() {
		return letzteAktualisierungTime;
	}

	public void setLetzteAktualisierungTime(Date letzteAktualisierungTime) {
		this.letzteAktualisierungTime = letzteAktualisierungTime;
	}

	public Versicherter getVersicherter() {
		return versicherter;
	}

	public void setVersicherter(Versicherter versicherter) {
		this.versicherter = versicherter;
	}

	public NFDMVersicherterEinwilligung getVersicherterEinwilligung() {
		return versicherterEinwilligung;
	}

	public void setVersicherterEinwilligung(NFDMVersicherterEinwilligung versicherterEinwilligung) {
		this.versicherterEinwilligung = versicherterEinwilligung;
	}

	public GewebeOrganspendeerklaerung getGewebeOrganspendeerklaerung() {
		return gewebeOrganspendeerklaerung;
	}

	public void setGewebeOrganspendeerklaerung(GewebeOrganspendeerklaerung gewebeOrganspendeerklaerung) {
		this.gewebeOrganspendeerklaerung = gewebeOrganspendeerklaerung;
	}

	public Vorsorgevollmacht getVorsorgevollmacht() {
		return vorsorgevollmacht;
	}

	public void setVorsorgevollmacht(Vorsorgevollmacht vorsorgevollmacht) {
		this.vorsorgevollmacht = vorsorgevollmacht;
	}

	public Patientenverfuegung getPatientenverfuegung() {
		return patientenverfuegung;
	}

	public void setPatientenverfuegung(Patientenverfuegung patientenverfuegung) {
		this.patientenverfuegung = patientenverfuegung;
	}
}
