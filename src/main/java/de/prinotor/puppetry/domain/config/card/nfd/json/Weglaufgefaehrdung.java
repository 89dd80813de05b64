/*
 * Records a risk of running away: a BoolAsNumber flag, a free explanation, and how it was
 * diagnosed or indicated. The three fields are independent, so an explanation can be stored
 * whatever the flag holds, and all three start null.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * A note on the risk of running away.
 */
public class Weglaufgefaehrdung implements Serializable {

	private static final long serialVersionUID = 1L;

	private BoolAsNumber weglaufgefaehrdung;
	/**
	 * This is free text explaining the flag; no length limit is applied here.
	 */
	private String weglaufgefaehrdungErlaeuterung;
	private DiagnoseIndikation diagnostiziertIndiziert;

	public BoolAsNumber getWeglaufgefaehrdung() {
		return weglaufgefaehrdung;
	}

	public void setWeglaufgefaehrdung(BoolAsNumber weglaufgefaehrdung) {
		this.weglaufgefaehrdung = weglaufgefaehrdung;
	}

	public String getWeglaufgefaehrdungErlaeuterung() {
		return weglaufgefaehrdungErlaeuterung;
	}

	public void setWeglaufgefaehrdungErlaeuterung(String weglaufgefaehrdungErlaeuterung) {
		this.weglaufgefaehrdungErlaeuterung = weglaufgefaehrdungErlaeuterung;
	}

	public DiagnoseIndikation getDiagnostiziertIndiziert() {
		return diagnostiziertIndiziert;
	}

	public void setDiagnostiziertIndiziert(DiagnoseIndikation diagnostiziertIndiziert) {
		this.diagnostiziertIndiziert = diagnostiziertIndiziert;
	}
}
