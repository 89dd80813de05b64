/*
 * Bundles one chosen answer for each simulated signature, encryption, authentication and
 * certificate operation of a card, plus an optional profession OID. Because of the FIELD access
 * type, JAXB reads and writes the fields directly. The getters and setters play no part in
 * binding, and the field names decide the element names.
 */
package de.prinotor.puppetry.domain.config.card.qes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The simulated answers of an HBA's or SMC-B's signature, encryption and certificate operations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QesData {

	/**
	 * Each field starts at a default answer, which stays in place when the bound XML has no
	 * element for it. Certificate reading starts at NO_ANSWER, which returns no certificates.
	 */
	private SignDocument signDocument = SignDocument.SIGNED_DOCUMENT;
	/**
	 * JAXB stores enum values by their constant names. Renaming a constant in any of these enums
	 * makes values written under the old name unreadable.
	 */
	private VerifyDocument verifyDocument = VerifyDocument.VALID;
	private EncryptDocument encryptDocument = EncryptDocument.XML_DOCUMENT;
	private DecryptDocument decryptDocument = DecryptDocument.XML_DOCUMENT;
	private ExternalAuthenticate externalAuthenticate = ExternalAuthenticate.ERFOLGSFALL;
	private ReadCardCertificate readCardCertificate = ReadCardCertificate.NO_ANSWER;
	private VerifyCertificate verifyCertificate = VerifyCertificate.VALID;
	private GetJobNumber getJobNumber = GetJobNumber.JOB_NUMBER;
	private StopSignature stopSignature = StopSignature.STOPPED;
	/** the profession OID a certificate verification reports; none if null */
	private OID oid;

	public SignDocument getSignDocument() {
		return signDocument;
	}

	/**
	 * This setter accepts null, which replaces the default, so any later reader of a field set
	 * this way has to handle null.
	 */
	public void setSignDocument(SignDocument signDocument) {
		this.signDocument = signDocument;
	}

	public VerifyDocument getVerifyDocument() {
		return verifyDocument;
	}

	public void setVerifyDocument(VerifyDocument verifyDocument) {
		this.verifyDocument = verifyDocument;
	}

	public EncryptDocument getEncryptDocument() {
		return encryptDocument;
	}

	public void setEncryptDocument(EncryptDocument encryptDocument) {
		this.encryptDocument = encryptDocument;
	}

	public DecryptDocument getDecryptDocument() {
		return decryptDocument;
	}

	public void setDecryptDocument(DecryptDocument decryptDocument) {
		this.decryptDocument = decryptDocument;
	}

	public ExternalAuthenticate getExternalAuthenticate() {
		return externalAuthenticate;
	}

	public void setExternalAuthenticate(ExternalAuthenticate externalAuthenticate) {
		this.externalAuthenticate = externalAuthenticate;
	}

	public ReadCardCertificate getReadCardCertificate() {
		return readCardCertificate;
	}

	public void setReadCardCertificate(ReadCardCertificate readCardCertificate) {
		this.readCardCertificate = readCardCertificate;
	}

	public VerifyCertificate getVerifyCertificate() {
		return verifyCertificate;
	}

	public void setVerifyCertificate(VerifyCertificate verifyCertificate) {
		this.verifyCertificate = verifyCertificate;
	}

	public GetJobNumber getGetJobNumber() {
		return getJobNumber;
	}

	public void setGetJobNumber(GetJobNumber getJobNumber) {
		this.getJobNumber = getJobNumber;
	}

	public StopSignature getStopSignature() {
		return stopSignature;
	}

	public void setStopSignature(StopSignature stopSignature) {
		this.stopSignature = stopSignature;
	}

	public OID getOid() {
		return oid;
	}

	/**
	 * Passing null removes the OID again; unlike the other fields, it has no default.
	 */
	public void setOid(OID oid) {
		this.oid = oid;
	}
}
