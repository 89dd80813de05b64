/*
 * Holds one directory entry as plain strings plus a list of mail addresses, mapped to XML field by
 * field. Nothing is parsed or checked: names, address parts, subject and certificate are stored as
 * given. Any of them may be null, and no field depends on another.
 */
package de.prinotor.puppetry.domain.config.card.komle;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The directory (VZD) entry of a card holder, with its KOM-LE mail addresses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VZDData {

	/**
	 * Field access makes JAXB use the field names as element names, so cn, gn and sn appear under
	 * these short names in the XML.
	 */
	private String cn;
	private String displayName;
	private String gn;
	private String sn;
	private String title;
	private String organization;
	private String otherName;
	private String streetAddress;
	private String postalCode;
	private String localityName;
	private String stateOrProvinceName;
	private String subject;
	/**
	 * The certificate is kept as a String, not as bytes, so its encoding is left to whatever code
	 * fills it.
	 */
	private String userCertificate;

	/**
	 * Wrapped in a mails element with one mail child per address. It starts empty, and duplicates
	 * or empty strings are kept as given.
	 */
	@XmlElementWrapper
	@XmlElement(name = "mail")
	private List<String> mails = new ArrayList<>();

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getGn() {
		return gn;
	}

	public void setGn(String gn) {
		this.gn = gn;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getLocalityName() {
		return localityName;
	}

	public void setLocalityName(String localityName) {
		this.localityName = localityName;
	}

	public String getStateOrProvinceName() {
		return stateOrProvinceName;
	}

	public void setStateOrProvinceName(String stateOrProvinceName) {
		this.stateOrProvinceName = stateOrProvinceName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getUserCertificate() {
		return userCertificate;
	}

	public void setUserCertificate(String userCertificate) {
		this.userCertificate = userCertificate;
	}

	public List<String> getMails() {
		return mails;
	}

	/**
	 * Replaces the list reference. After a null argument, getMails returns null.
	 */
	public void setMails(List<String> mails) {
		this.mails = mails;
	}
}
