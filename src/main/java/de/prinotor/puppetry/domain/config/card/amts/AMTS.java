/*
 * Holds a card's AMTS settings, all bound to XML by field in the package's qualified namespace.
 * The plan and consent objects are XmlTransient, so JAXB reads and writes only their encoded
 * String forms. No accessor keeps an object and its encoded String in step. After unmarshalling,
 * data and einwilligung stay null until something decodes them, and after they change they must be
 * encoded again before marshalling.
 */
package de.prinotor.puppetry.domain.config.card.amts;

import de.dranovia.ws.fa.amtss.amts_einwilligung_document.v1.Einwilligung;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The medication plan application of a card (AMTS): the plan and the insured's consent, their XML
 * documents, the PIN states and the simulated answers. In the configuration files plan and
 * consent are kept in encoded form (Base64 of the serialised objects).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AMTS {

	private AmtsAntwortverhalten antwortverhalten;
	/**
	 * The enum is marshalled by its constant name, so renaming a constant leaves stored
	 * configurations unreadable.
	 */
	private AMTSSperrstatus sperrstatus;
	/**
	 * These three fields are boxed, so a configuration without the element leaves them null rather
	 * than false or zero, and readers must handle null.
	 */
	private Boolean anwendungsstatus;
	private Boolean mrpin;
	/**
	 * There are two independent PIN states, each a separate PINStatus object.
	 */
	private PINStatus pinStatus;
	private PINStatus pinStatusVertreterPin;
	private Integer usage;
	/**
	 * There are two separate XMLDataset instances, one per document, each with its own version and
	 * override flag.
	 */
	private XMLDataset xmldata;
	private XMLDataset xmlEinwilligung;
	/**
	 * Persisted only as encodedData.
	 */
	@XmlTransient
	private MP data;
	/**
	 * The consent document; persisted only as encodedEinwilligung.
	 */
	@XmlTransient
	private Einwilligung einwilligung;
	/**
	 * This is the encoded form of data and the only one JAXB writes. setData never updates it, so
	 * a changed plan that is not encoded again is stored with its old value.
	 */
	private String encodedData;
	/**
	 * This is the encoded counterpart of einwilligung, with the same rule: setEinwilligung leaves
	 * it untouched.
	 */
	private String encodedEinwilligung;

	public AmtsAntwortverhalten getAntwortverhalten() {
		return antwortverhalten;
	}

	public void setAntwortverhalten(AmtsAntwortverhalten antwortverhalten) {
		this.antwortverhalten = antwortverhalten;
	}

	public AMTSSperrstatus getSperrstatus() {
		return sperrstatus;
	}

	public void setSperrstatus(AMTSSperrstatus sperrstatus) {
		this.sperrstatus = sperrstatus;
	}

	public Boolean getAnwendungsstatus() {
		return anwendungsstatus;
	}

	public void setAnwendungsstatus(Boolean anwendungsstatus) {
		this.anwendungsstatus = anwendungsstatus;
	}

	public Boolean getMrpin() {
		return mrpin;
	}

	public void setMrpin(Boolean mrpin) {
		this.mrpin = mrpin;
	}

	public PINStatus getPinStatus() {
		return pinStatus;
	}

	public void setPinStatus(PINStatus pinStatus) {
		this.pinStatus = pinStatus;
	}

	public PINStatus getPinStatusVertreterPin() {
		return pinStatusVertreterPin;
	}

	public void setPinStatusVertreterPin(PINStatus pinStatusVertreterPin) {
		this.pinStatusVertreterPin = pinStatusVertreterPin;
	}

	public Integer getUsage() {
		return usage;
	}

	public void setUsage(Integer usage) {
		this.usage = usage;
	}

	public XMLDataset getXmldata() {
		return xmldata;
	}

	public void setXmldata(XMLDataset xmldata) {
		this.xmldata = xmldata;
	}

	public XMLDataset getXmlEinwilligung() {
		return xmlEinwilligung;
	}

	public void setXmlEinwilligung(XMLDataset xmlEinwilligung) {
		this.xmlEinwilligung = xmlEinwilligung;
	}

	public MP getData() {
		return data;
	}

	public void setData(MP data) {
		this.data = data;
	}

	public Einwilligung getEinwilligung() {
		return einwilligung;
	}

	public void setEinwilligung(Einwilligung einwilligung) {
		this.einwilligung = einwilligung;
	}

	public String getEncodedData() {
		return encodedData;
	}

	public void setEncodedData(String encodedData) {
		this.encodedData = encodedData;
	}

	public String getEncodedEinwilligung() {
		return encodedEinwilligung;
	}

	public void setEncodedEinwilligung(String encodedEinwilligung) {
		this.encodedEinwilligung = encodedEinwilligung;
	}
}
