/*
 * Base for the NFD and DPE details, holding the application status, the MRPIN switch and the PIN
 * state. Because it is XmlTransient it is no schema type of its own, and JAXB writes its fields
 * inside each subclass's element.
 */
package de.prinotor.puppetry.domain.config.card.nfd;

import de.prinotor.puppetry.domain.config.card.PINStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * What the emergency data and the personal declarations of a card have in common: whether the
 * application is active and the state of its PIN.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class NFDMDetail {

	/**
	 * Boolean wrappers give a third state, null, when the element is absent. Unboxing that null
	 * into a boolean throws a NullPointerException.
	 */
	private Boolean anwendungsstatus;
	private Boolean mrpinActive;
	private PINStatus pinStatus;

	public Boolean getAnwendungsstatus() {
		return anwendungsstatus;
	}

	public void setAnwendungsstatus(Boolean anwendungsstatus) {
		this.anwendungsstatus = anwendungsstatus;
	}

	public Boolean getMrpinActive() {
		return mrpinActive;
	}

	public void setMrpinActive(Boolean mrpinActive) {
		this.mrpinActive = mrpinActive;
	}

	public PINStatus getPinStatus() {
		return pinStatus;
	}

	public void setPinStatus(PINStatus pinStatus) {
		this.pinStatus = pinStatus;
	}
}
