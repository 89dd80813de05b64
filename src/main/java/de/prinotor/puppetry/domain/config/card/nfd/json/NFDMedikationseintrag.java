/*
 * Holds one medication entry: how it was diagnosed or indicated, an R whose single String t
 * carries text, and an M. Any of the three may be null, and nothing here requires r or m to be
 * set.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * A medication entry of the emergency data.
 */
public class NFDMedikationseintrag implements Serializable {

	private static final long serialVersionUID = 1L;

	private DiagnoseIndikation diagnostiziertIndiziert;
	private R r;
	private M m;

	public DiagnoseIndikation getDiagnostiziertIndiziert() {
		return diagnostiziertIndiziert;
	}

	public void setDiagnostiziertIndiziert(DiagnoseIndikation diagnostiziertIndiziert) {
		this.diagnostiziertIndiziert = diagnostiziertIndiziert;
	}

	public R getR() {
		return r;
	}

	public void setR(R r) {
		this.r = r;
	}

	public M getM() {
		return m;
	}

	public void setM(M m) {
		this.m = m;
	}
}
