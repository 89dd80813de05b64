/*
 * Groups the special notes: one pregnancy entry and one flight-risk entry, next to lists of
 * implants, communication disorders and other notes. The lists have no initial value, so each is
 * null until set, and an empty list and a missing one are different states.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.List;

/**
 * Special notes of the emergency data.
 */
public class BesondereHinweise implements Serializable {

	/**
	 * Kept at 1 across changes. Serialising this object also needs every object stored in it to be
	 * serialisable, or writing fails with NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;

	private Schwangerschaft schwangerschaft;
	private List<Implantat> implantate;
	private List<Kommunikationsstoerung> kommunikationsstoerungen;
	private Weglaufgefaehrdung weglaufgefaehrdung;
	private List<SonstigerHinweis> sonstigeHinweise;

	public Schwangerschaft getSchwangerschaft() {
		return schwangerschaft;
	}

	public void setSchwangerschaft(Schwangerschaft schwangerschaft) {
		this.schwangerschaft = schwangerschaft;
	}

	/**
	 * Returns the held list itself, so adding through it changes this object.
	 */
	public List<Implantat> getImplantate() {
		return implantate;
	}

	public void setImplantate(List<Implantat> implantate) {
		this.implantate = implantate;
	}

	public List<Kommunikationsstoerung> getKommunikationsstoerungen() {
		return kommunikationsstoerungen;
	}

	public void setKommunikationsstoerungen(List<Kommunikationsstoerung> kommunikationsstoerungen) {
		this.kommunikationsstoerungen = kommunikationsstoerungen;
	}

	public Weglaufgefaehrdung getWeglaufgefaehrdung() {
		return weglaufgefaehrdung;
	}

	public void setWeglaufgefaehrdung(Weglaufgefaehrdung weglaufgefaehrdung) {
		this.weglaufgefaehrdung = weglaufgefaehrdung;
	}

	public List<SonstigerHinweis> getSonstigeHinweise() {
		return sonstigeHinweise;
	}

	public void setSonstigeHinweise(List<SonstigerHinweis> sonstigeHinweise) {
		this.sonstigeHinweise = sonstigeHinweise;
	}
}
