/*
 * Holds four documents of the insured as raw bytes, each paired with a version string and an
 * override flag, and lets JAXB read and write them field by field. The class runs no checks of its
 * own. Any byte array, version text or flag combination is accepted, and a document, its version
 * and its flag are each set on their own, so nothing keeps them consistent.
 */
package de.prinotor.puppetry.domain.config.card.ehc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The insured's data as the XML documents the card holds: personal data (pd), insurance data
 * (vd), protected data (gvd) and the check record (pn), each with its schema version. An override
 * keeps the stored document instead of building it from the card data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLData {

	/**
	 * With field access JAXB writes each byte array as Base64 text and leaves out a null array.
	 * The getters hand back the stored array itself, so changing its bytes changes this object.
	 */
	private byte[] pd;
	private byte[] vd;
	private byte[] gvd;
	private byte[] pn;
	/**
	 * Versions are free text kept apart from the bytes, and nothing checks that a version matches
	 * its document.
	 */
	private String pdVersion;
	private String vdVersion;
	private String gvdVersion;
	private String pnVersion;
	/**
	 * Primitive flags default to false, so a configuration without these elements has all four
	 * overrides off.
	 */
	private boolean pdOverride;
	private boolean vdOverride;
	private boolean gvdOverride;
	private boolean pnOverride;

	public byte[] getPd() {
		return pd;
	}

	public void setPd(byte[] pd) {
		this.pd = pd;
	}

	public byte[] getVd() {
		return vd;
	}

	public void setVd(byte[] vd) {
		this.vd = vd;
	}

	public byte[] getGvd() {
		return gvd;
	}

	public void setGvd(byte[] gvd) {
		this.gvd = gvd;
	}

	public byte[] getPn() {
		return pn;
	}

	public void setPn(byte[] pn) {
		this.pn = pn;
	}

	public String getPdVersion() {
		return pdVersion;
	}

	public void setPdVersion(String pdVersion) {
		this.pdVersion = pdVersion;
	}

	public String getVdVersion() {
		return vdVersion;
	}

	public void setVdVersion(String vdVersion) {
		this.vdVersion = vdVersion;
	}

	public String getGvdVersion() {
		return gvdVersion;
	}

	public void setGvdVersion(String gvdVersion) {
		this.gvdVersion = gvdVersion;
	}

	public String getPnVersion() {
		return pnVersion;
	}

	public void setPnVersion(String pnVersion) {
		this.pnVersion = pnVersion;
	}

	public boolean isPdOverride() {
		return pdOverride;
	}

	public void setPdOverride(boolean pdOverride) {
		this.pdOverride = pdOverride;
	}

	public boolean isVdOverride() {
		return vdOverride;
	}

	public void setVdOverride(boolean vdOverride) {
		this.vdOverride = vdOverride;
	}

	public boolean isGvdOverride() {
		return gvdOverride;
	}

	public void setGvdOverride(boolean gvdOverride) {
		this.gvdOverride = gvdOverride;
	}

	public boolean isPnOverride() {
		return pnOverride;
	}

	public void setPnOverride(boolean pnOverride) {
		this.pnOverride = pnOverride;
	}
}
