/*
 * Holds another note as free text together with how it was diagnosed or indicated; both fields
 * start null and are stored as given.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * Another note.
 */
public class SonstigerHinweis implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One String holds the note text, even though the field name is plural.
	 */
	private String sonstigeHinweise;
	private DiagnoseIndikation diagnostiziertIndiziert;

	public String getSonstigeHinweise() {
		return sonstigeHinweise;
	}

	public void setSonstigeHinweise(String sonstigeHinweise) {
		this.sonstigeHinweise = sonstigeHinweise;
	}

	public DiagnoseIndikation getDiagnostiziertIndiziert() {
		return diagnostiziertIndiziert;
	}

	public void setDiagnostiziertIndiziert(DiagnoseIndikation diagnostiziertIndiziert) {
		this.diagnostiziertIndiziert = diagnostiziertIndiziert;
	}
}
