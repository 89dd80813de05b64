/*
 * Adds the personal declarations, in three forms, to the shared application state: an XMLDataset,
 * the editable object and an encoded string. Only the dataset and the string reach the
 * configuration XML, and this class does nothing to keep the three in step.
 */
package de.prinotor.puppetry.domain.config.card.nfd;

import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * the personal declarations (DPE) of a card: the data as edited, its XML document and, in the configuration files, the data
 * in encoded form (Base64 of the serialised data).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DPEDetail extends NFDMDetail {

	private XMLDataset xmldata;
	/**
	 * Persisted only as encodedData.
	 */
	@XmlTransient
	private DatensatzPersoenlicheErklaerung data;
	/**
	 * After a configuration is read, data is null and only this string is filled. Code that edits
	 * data must update this string before saving, or the edit is not written.
	 */
	private String encodedData;

	public XMLDataset getXmldata() {
		return xmldata;
	}

	public void setXmldata(XMLDataset xmldata) {
		this.xmldata = xmldata;
	}

	public DatensatzPersoenlicheErklaerung getData() {
		return data;
	}

	public void setData(DatensatzPersoenlicheErklaerung data) {
		this.data = data;
	}

	public String getEncodedData() {
		return encodedData;
	}

	public void setEncodedData(String encodedData) {
		this.encodedData = encodedData;
	}
}
