/*
 * One implant, with the date it was placed, a description, a type name and the diagnosing party.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;
import java.util.Date;

/**
 * An implant.
 */
public class Implantat implements Serializable {

	/**
	 * Kept at 1 so that compatible changes do not break reading older serialised forms.
	 */
	private static final long serialVersionUID = 1L;

	private Date datumImplantation;
	/**
	 * One string per entry. More than one implant means more Implantat objects in the list held by
	 * BesondereHinweise.
	 */
	private String implantate;
	private String typenbezeichnung;
	private DiagnoseIndikation diagnostiziertIndiziert;

	public Date getDatumImplantation() {
		return datumImplantation;
	}

	public void setDatumImplantation(Date datumImplantation) {
		this.datumImplantation = datumImplantation;
	}

	public String getImplantate() {
		return implantate;
	}

	public void setImplantate(String implantate) {
		this.implantate = implantate;
	}

	public String getTypenbezeichnung() {
		return typenbezeichnung;
	}

	public void setTypenbezeichnung(String typenbezeichnung) {
		this.typenbezeichnung = typenbezeichnung;
	}

	public DiagnoseIndikation getDiagnostiziertIndiziert() {
		return diagnostiziertIndiziert;
	}

	public void setDiagnostiziertIndiziert(DiagnoseIndikation diagnostiziertIndiziert) {
		this.diagnostiziertIndiziert = diagnostiziertIndiziert;
	}
}
