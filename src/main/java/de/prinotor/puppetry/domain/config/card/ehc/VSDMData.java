/*
 * Holds the insured's personal and insurance data in thirteen XML-bound fields, whose setters do
 * no checks and no cross-field validation. Gender and InsuranceType are kept as enum constants, so
 * JAXB writes constant names such as MAN or MEMBER, not the codes M or 1 that byId accepts.
 * Converting from a code goes through byId, which throws for unknown codes.
 */
package de.prinotor.puppetry.domain.config.card.ehc;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The insured person's data on the card, as the card editor shows it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VSDMData {

	private String insuredId;
	private String givenName;
	private String surname;
	private Date dateOfBirth;
	/**
	 * Null when unset. Setting it from a code requires Gender.byId.
	 */
	private Gender gender;
	private String insuranceId;
	private String insuranceName;
	/**
	 * This is also null when unset, and setting it from a code goes through InsuranceType.byId.
	 */
	private InsuranceType insuranceType;
	/**
	 * Nothing checks that startOfInsurance lies before endOfInsurance, and either may be null.
	 * Date instances are returned as stored, so changing one in place changes this data.
	 */
	private Date startOfInsurance;
	private Date endOfInsurance;
	/**
	 * Primitive boolean, so a missing element reads as false rather than null, unlike the enum and
	 * Date fields.
	 */
	private boolean zuzahlungsStatus;
	/**
	 * Only stored here; no method in this class updates it.
	 */
	private Date lastUpdate;
	/**
	 * A free String that nothing here checks against known versions.
	 */
	private String schemaVersion;

	public String getInsuredId() {
		return insuredId;
	}

	public void setInsuredId(String insuredId) {
		this.insuredId = insuredId;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public String getInsuranceId() {
		return insuranceId;
	}

	public void setInsuranceId(String insuranceId) {
		this.insuranceId = insuranceId;
	}

	public String getInsuranceName() {
		return insuranceName;
	}

	public void setInsuranceName(String insuranceName) {
		this.insuranceName = insuranceName;
	}

	public InsuranceType getInsuranceType() {
		return insuranceType;
	}

	public void setInsuranceType(InsuranceType insuranceType) {
		this.insuranceType = insuranceType;
	}

	public Date getStartOfInsurance() {
		return startOfInsurance;
	}

	public void setStartOfInsurance(Date startOfInsurance) {
		this.startOfInsurance = startOfInsurance;
	}

	public Date getEndOfInsurance() {
		return endOfInsurance;
	}

	public void setEndOfInsurance(Date endOfInsurance) {
		this.endOfInsurance = endOfInsurance;
	}

	public boolean isZuzahlungsStatus() {
		return zuzahlungsStatus;
	}

	public void setZuzahlungsStatus(boolean zuzahlungsStatus) {
		this.zuzahlungsStatus = zuzahlungsStatus;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}
}
