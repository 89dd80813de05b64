/*
 * Root of the emergency-data tree. It joins findings, voluntary extra information, the medication
 * list, the insured person with contacts and physicians, and the consent physician under one id.
 * Each branch is a separate object reached through its getter, and all start null, so code walking
 * the tree must check every level. Java serialization of an instance succeeds only if every object
 * reachable from it is serializable too.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The emergency data (NFD) of a card, as the card editor shows it.
 */
public class Notfalldaten implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Date and time of the last update live in two independent Date fields; nothing here combines
	 * them or keeps them in step.
	 */
	private Date letzteAktualisierungDate;
	private Date letzteAktualisierungTime;
	private NFDBefunddaten befunddaten;
	private NFDFreiwilligeZusatzinformationen freiwilligeZusatzinformationen;
	/**
	 * Medication entries keep list order; an unset list is null rather than empty.
	 */
	private List<NFDMedikationseintrag> medikationseintrag;
	private NFDMVersicherter versicherter;
	private NFDMVersicherterEinwilligung versicherterEinwilligung;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public NFDBefunddaten getBefunddaten() {
		return befunddaten;
	}

	public void setBefunddaten(NFDBefunddaten befunddaten) {
		this.befunddaten = befunddaten;
	}

	public NFDFreiwilligeZusatzinformationen getFreiwilligeZusatzinformationen() {
		return freiwilligeZusatzinformationen;
	}

	public void setFreiwilligeZusatzinformationen(NFDFreiwilligeZusatzinformationen freiwilligeZusatzinformationen) {
		this.freiwilligeZusatzinformationen = freiwilligeZusatzinformationen;
	}

	public List<NFDMedikationseintrag> getMedikationseintrag() {
		return medikationseintrag;
	}

	public void setMedikationseintrag(List<NFDMedikationseintrag> medikationseintrag) {
		this.medikationseintrag = medikationseintrag;
	}

	public NFDMVersicherter getVersicherter() {
		return versicherter;
	}

	public void setVersicherter(NFDMVersicherter versicherter) {
		this.versicherter = versicherter;
	}

	public NFDMVersicherterEinwilligung getVersicherterEinwilligung() {
		return versicherterEinwilligung;
	}

	public void setVersicherterEinwilligung(NFDMVersicherterEinwilligung versicherterEinwilligung) {
		this.versicherterEinwilligung = versicherterEinwilligung;
	}
}
