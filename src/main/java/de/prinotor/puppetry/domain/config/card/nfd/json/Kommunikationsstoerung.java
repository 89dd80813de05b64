/*
 * Pairs a free-text description with the party who diagnosed it. Several disorders are several
 * objects in the list of BesondereHinweise.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * A communication disorder.
 */
public class Kommunikationsstoerung implements Serializable {

	/**
	 * Fixed at 1, so changing a field's type breaks reading data written before.
	 */
	private static final long serialVersionUID = 1L;

	private String kommunikationsstoerung;
	private DiagnoseIndikation diagnostiziertIndiziert;

	public String getKommunikationsstoerung() {
		return kommunikationsstoerung;
	}

	public void setKommunikationsstoerung(String kommunikationsstoerung) {
		this.kommunikationsstoerung = kommunikationsstoerung;
	}

	public DiagnoseIndikation getDiagnostiziertIndiziert() {
		return diagnostiziertIndiziert;
	}

	public void setDiagnostiziertIndiziert(DiagnoseIndikation diagnostiziertIndiziert) {
		this.diagnostiziertIndiziert = diagnostiziertIndiziert;
	}
}
