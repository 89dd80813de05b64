/*
 * Holds a pregnancy note: a BoolAsNumber flag, how it was diagnosed or indicated, and a calculated
 * delivery date.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.Date;

/**
 * A pregnancy note.
 */
public class Schwangerschaft implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The flag is a BoolAsNumber object rather than a primitive boolean, so it can also be null
	 * when nothing was entered.
	 */
	private BoolAsNumber schwangerschaft;
	private DiagnoseIndikation diagnostiziertIndiziert;
	/**
	 * This is only a Date; no check ties it to the flag, so a date can be set whatever the flag
	 * holds.
	 */
	private Date entbindungsterminErrechnet;

	public BoolAsNumber getSchwangerschaft() {
		return schwangerschaft;
	}

	public void setSchwangerschaft(BoolAsNumber schwangerschaft) {
		this.schwangerschaft = schwangerschaft;
	}

	public DiagnoseIndikation getDiagnostiziertIndiziert() {
		return diagnostiziertIndiziert;
	}

	public void setDiagnostiziertIndiziert(DiagnoseIndikation diagnostiziertIndiziert) {
		this.diagnostiziertIndiziert = diagnostiziertIndiziert;
	}

	public Date getEntbindungsterminErrechnet() {
		return entbindungsterminErrechnet;
	}

	public void setEntbindungsterminErrechnet(Date entbindungsterminErrechnet) {
		this.entbindungsterminErrechnet = entbindungsterminErrechnet;
	}
}
