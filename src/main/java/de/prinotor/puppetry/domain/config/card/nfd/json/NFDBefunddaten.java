/*
 * Groups the findings of the emergency data: a list of diagnoses, a list of allergies and
 * intolerances, and one block of special notes. There is no logic here. Every field starts null,
 * and the getters return the same references the setters stored. An unset list therefore reads as
 * null, not as an empty list.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.List;

/**
 * The findings of the emergency data.
 */
public class NFDBefunddaten implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Diagnose> diagnosen;
	private List<AllergieUnvertraeglichkeit> allergienUnvertraeglichkeiten;
	private BesondereHinweise besondereHinweise;

	public List<Diagnose> getDiagnosen() {
		return diagnosen;
	}

	public void setDiagnosen(List<Diagnose> diagnosen) {
		this.diagnosen = diagnosen;
	}

	public List<AllergieUnvertraeglichkeit> getAllergienUnvertraeglichkeiten() {
		return allergienUnvertraeglichkeiten;
	}

	public void setAllergienUnvertraeglichkeiten(List<AllergieUnvertraeglichkeit> allergienUnvertraeglichkeiten) {
		this.allergienUnvertraeglichkeiten = allergienUnvertraeglichkeiten;
	}

	public BesondereHinweise getBesondereHinweise() {
		return besondereHinweise;
	}

	public void setBesondereHinweise(BesondereHinweise besondereHinweise) {
		this.besondereHinweise = besondereHinweise;
	}
}
