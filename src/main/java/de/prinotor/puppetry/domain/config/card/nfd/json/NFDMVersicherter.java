/*
 * Bundles the insured person with the people around them: personal data in Versicherter, one
 * notification contact, the insured person's own communication entries, and a list of treating
 * physicians or institutions. It is the versicherter branch of Notfalldaten. Reading a surname
 * therefore takes getVersicherter().getVersicherter().getNachname(), and each hop can return null.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.List;

/**
 * The insured person of the emergency data with contacts and physicians.
 */
public class NFDMVersicherter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Versicherter versicherter;
	private NFDBenachrichtigungskontakt benachrichtigungskontakt;
	/**
	 * These are the insured person's own communication entries, kept apart from those of the
	 * notification contact and of the physicians.
	 */
	private List<Kommunikationsdaten> versicherterKommunikation;
	private List<NFDBehandelnderArztInstitution> behandelnderArztInstitution;

	public Versicherter getVersicherter() {
		return versicherter;
	}

	public void setVersicherter(Versicherter versicherter) {
		this.versicherter = versicherter;
	}

	public NFDBenachrichtigungskontakt getBenachrichtigungskontakt() {
		return benachrichtigungskontakt;
	}

	public void setBenachrichtigungskontakt(NFDBenachrichtigungskontakt benachrichtigungskontakt) {
		this.benachrichtigungskontakt = benachrichtigungskontakt;
	}

	public List<Kommunikationsdaten> getVersicherterKommunikation() {
		return versicherterKommunikation;
	}

	public void setVersicherterKommunikation(List<Kommunikationsdaten> versicherterKommunikation) {
		this.versicherterKommunikation = versicherterKommunikation;
	}

	public List<NFDBehandelnderArztInstitution> getBehandelnderArztInstitution() {
		return behandelnderArztInstitution;
	}

	public void setBehandelnderArztInstitution(List<NFDBehandelnderArztInstitution> behandelnderArztInstitution) {
		this.behandelnderArztInstitution = behandelnderArztInstitution;
	}
}
