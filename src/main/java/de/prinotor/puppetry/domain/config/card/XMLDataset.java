/*
 * Holds a stored XML document as raw bytes with a version string and an override flag. JAXB binds
 * it by field, so the three private fields decide the XML element names, not the accessors.
 */
package de.prinotor.puppetry.domain.config.card;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A card's data as the XML document the connector returns, with its schema version. When
 * override is set, the document is returned as stored instead of being built from the card data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLDataset {

	/**
	 * JAXB writes a byte array as base64Binary text. The getter returns the stored array itself,
	 * so changing it in place changes the dataset.
	 */
	private byte[] rowData;
	private String version;
	private boolean override;

	public byte[] getRowData() {
		return rowData;
	}

	public void setRowData(byte[] rowData) {
		this.rowData = rowData;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isOverride() {
		return override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}
}
