/*
 * Per-card state bound to XML by field: the PN outcome to simulate, the certificate expiry date
 * and two flags for alternating reads. Nothing here flips retrievedData; whoever performs the
 * reads must set it. Because it is a bound field, its value is written back with the
 * configuration.
 */
package de.prinotor.puppetry.domain.config.card.ehc;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The state of an insured's card: the outcome of its online check, its certificate's expiry and
 * the toggling of its data between reads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EHCStateData {

	/**
	 * JAXB stores the PN constant by name. The field is null when no outcome is configured.
	 */
	private PN pn;
	/**
	 * The Date is mutable and the getter returns the stored instance.
	 */
	private Date certExpirationDate;
	/**
	 * With toggling, every second read returns altered data (address, insurance period, status).
	 */
	private boolean toggleData;
	/**
	 * Set after a toggled read that returned the stored data.
	 */
	private boolean retrievedData;

	public PN getPn() {
		return pn;
	}

	public void setPn(PN pn) {
		this.pn = pn;
	}

	public Date getCertExpirationDate() {
		return certExpirationDate;
	}

	public void setCertExpirationDate(Date certExpirationDate) {
		this.certExpirationDate = certExpirationDate;
	}

	public boolean isToggleData() {
		return toggleData;
	}

	public void setToggleData(boolean toggleData) {
		this.toggleData = toggleData;
	}

	public boolean isRetrievedData() {
		return retrievedData;
	}

	public void setRetrievedData(boolean retrievedData) {
		this.retrievedData = retrievedData;
	}
}
