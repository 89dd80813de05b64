/*
 * One diagnosis: a code with its code system, a free text, a point in time, a certainty, a side
 * and the diagnosing party. Code and code system are stored apart, so nothing checks that the code
 * belongs to that system or version. All fields may be null.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.Date;

/**
 * A diagnosis.
 */
public class Diagnose implements Serializable {

	/**
	 * Fixed at 1, so compatible field changes keep older serialised diagnoses readable.
	 */
	private static final long serialVersionUID = 1L;

	private String diagnoseCode;
	private String diagnoseText;
	private Date diagnoseZeitpunkt;
	private DiagnoseCodeSystem diagnoseCodeSystem;
	/**
	 * Diagnosesicherheit.EMPTY and null are two distinct states here; the empty code exists only
	 * when EMPTY is set.
	 */
	private Diagnosesicherheit diagnosesicherheit;
	private Seitenlokalisation seitenlokalisation;
	private DiagnoseIndikation diagnostiziertIndiziert;

	public String getDiagnoseCode() {
		return diagnoseCode;
	}

	public void setDiagnoseCode(String diagnoseCode) {
		this.diagnoseCode = diagnoseCode;
	}

	public String getDiagnoseText() {
		return diagnoseText;
	}

	public void setDiagnoseText(String diagnoseText) {
		this.diagnoseText = diagnoseText;
	}

	/**
	 * Hands out the mutable Date held in the field, so changes made to it show up in this
	 * diagnosis.
	 */
	public Date getDiagnoseZeitpunkt() {
		return diagnoseZeitpunkt;
	}

	public void setDiagnoseZeitpunkt(Date diagnoseZeitpunkt) {
		this.diagnoseZeitpunkt = diagnoseZeitpunkt;
	}

	public DiagnoseCodeSystem getDiagnoseCodeSystem() {
		return diagnoseCodeSystem;
	}

	public void setDiagnoseCodeSystem(DiagnoseCodeSystem diagnoseCodeSystem) {
		this.diagnoseCodeSystem = diagnoseCodeSystem;
	}

	public Diagnosesicherheit getDiagnosesicherheit() {
		return diagnosesicherheit;
	}

	public void setDiagnosesicherheit(Diagnosesicherheit diagnosesicherheit) {
		this.diagnosesicherheit = diagnosesicherheit;
	}

	public Seitenlokalisation getSeitenlokalisation() {
		return seitenlokalisation;
	}

	public void setSeitenlokalisation(Seitenlokalisation seitenlokalisation) {
		this.seitenlokalisation = seitenlokalisation;
	}

	public DiagnoseIndikation getDiagnostiziertIndiziert() {
		return diagnostiziertIndiziert;
	}

	public void setDiagnostiziertIndiziert(DiagnoseIndikation diagnostiziertIndiziert) {
		this.diagnostiziertIndiziert = diagnostiziertIndiziert;
	}
}
