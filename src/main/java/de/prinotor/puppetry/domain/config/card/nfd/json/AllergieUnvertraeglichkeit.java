/*
 * Stores reaction and substance as free text, plus the party who diagnosed it, without any checks.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * An allergy or intolerance.
 */
public class AllergieUnvertraeglichkeit implements Serializable {

	/**
	 * Fixed at 1, so Java serialisation accepts older streams of this class. Removing or retyping
	 * a field can still break reading them.
	 */
	private static final long serialVersionUID = 1L;

	private String reaktion;
	private String substanz;
	private DiagnoseIndikation diagnostiziertIndiziert;

	public String getReaktion() {
		return reaktion;
	}

	public void setReaktion(String reaktion) {
		this.reaktion = reaktion;
	}

	public String getSubstanz() {
		return substanz;
	}

	public void setSubstanz(String substanz) {
		this.substanz = substanz;
	}

	public DiagnoseIndikation getDiagnostiziertIndiziert() {
		return diagnostiziertIndiziert;
	}

	public void setDiagnostiziertIndiziert(DiagnoseIndikation diagnostiziertIndiziert) {
		this.diagnostiziertIndiziert = diagnostiziertIndiziert;
	}
}
