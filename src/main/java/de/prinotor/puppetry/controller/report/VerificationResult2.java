/*
 * Mutable per-signer verification outcome, filled by the verifiers and handed to report building.
 * The constructor fixes the signing time, signature bytes, document name and certificate. Serial,
 * subject, validity, policy, notice, flag and the other fields can be changed afterwards through
 * setters.
 */
package de.prinotor.puppetry.controller.report;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.cms.CMSSignedData;

public class VerificationResult2 {
	private String serialNumber;
	/**
	 * Read by hasExplicitPolicy; it stays null unless setPolicy is called.
	 */
	private String policy;
	private String subject;
	private boolean valid;
	private final Date signingTime;
	private final byte[] signature;
	private final String documentName;
	private final CertificateToken certificate;
	/**
	 * Not set by the constructor, so it stays null until setCms is called.
	 */
	private CMSSignedData cms;
	private String notice = null;
	/**
	 * XmlVerifier adds the E4124 status when any result has this flag set.
	 */
	private boolean flagged;
	private boolean qcCompliant;
	private String referenceContent;

	public VerificationResult2(String serialNumber,
			String subject, boolean valid, Date signingTime, byte[] signature,
			String documentName, CertificateToken certificate) {
		super();
		this.serialNumber = serialNumber;
		this.subject = subject;
		this.valid = valid;
		this.signingTime = signingTime;
		// The array is stored by reference, and getSignature returns that same array.
		this.signature = signature;
		this.documentName = documentName;
		this.certificate = certificate;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * @param cms
	 *          the cms to set
	 */
	public void setCms(CMSSignedData cms) {
		this.cms = cms;
	}

	/**
	 * @return the cms
	 */
	public CMSSignedData getCms() {
		return cms;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public byte[] getSignature() {
		return signature;
	}

	public String getDocumentName() {
		return documentName;
	}

	public CertificateToken getCertificate() {
		return certificate;
	}

	public String getNotice() {
		return notice;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	/**
	 * Example: "IMPLICIT_POLICY", null or an empty string gives false; any other non-empty value
	 * gives true.
	 */
	public boolean hasExplicitPolicy() {
		return StringUtils.isNotEmpty(policy) && !"IMPLICIT_POLICY".equals(policy);
	}

	public void setNotice(String text) {
		notice = text;
	}

	public void setQcCompliant(boolean qcCompliant) {
		this.qcCompliant = qcCompliant;
	}

	public void setReferenceContent(String referenceContent) {
		this.referenceContent = referenceContent;
	}
}
