/*
 * Describes the SMC-KT of a terminal as a Card, with setters for its data, key pair and
 * application. Fields start from defaults: a freshly generated id, the SMCKT card type and the
 * NO_ERROR PIN status. The card version, certificate date and key pair stay null until set. The
 * Card methods for insured id, admission and PIN list return fixed empty results and are hidden
 * from JSON.
 */
package de.prinotor.puppetry.domain.config.card;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.prinotor.puppetry.domain.IdGenerator;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.helper.xmlAdapter.KeyPairAdapter;

import java.security.KeyPair;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The SMC-KT of a card terminal; it sits in the terminal's own slot.
 */
public class SMCKT implements Card {

	@XmlAttribute(name = "id")
	protected String id = IdGenerator.generateId();

	private String label;
	private String iccsn;
	private String cardHolderName;
	private CardType cardType = CardType.SMCKT;
	/**
	 * Not derived from the card type: it stays null unless set, for example with
	 * CardVersion.getCardVersionForType(CardType.SMCKT).
	 */
	private CardVersion cardVersion;
	/**
	 * A single status, kept apart from getInitialPinStatusList, which stays empty whatever this
	 * field holds.
	 */
	private PINStatus initialPinStatus = PINStatus.NO_ERROR;
	private Date certExpirationDate;
	private KeyPair subjectKeyPair;
	private Application application;

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getIccsn() {
		return iccsn;
	}

	public void setIccsn(String iccsn) {
		this.iccsn = iccsn;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public CardType getCardType() {
		return cardType;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

	public CardVersion getCardVersion() {
		return cardVersion;
	}

	public void setCardVersion(CardVersion cardVersion) {
		this.cardVersion = cardVersion;
	}

	public PINStatus getInitialPinStatus() {
		return initialPinStatus;
	}

	public void setInitialPinStatus(PINStatus initialPinStatus) {
		this.initialPinStatus = initialPinStatus;
	}

	public Date getCertExpirationDate() {
		return certExpirationDate;
	}

	public void setCertExpirationDate(Date certExpirationDate) {
		this.certExpirationDate = certExpirationDate;
	}

	@XmlJavaTypeAdapter(KeyPairAdapter.class)
	public KeyPair getSubjectKeyPair() {
		return subjectKeyPair;
	}

	public void setSubjectKeyPair(KeyPair subjectKeyPair) {
		this.subjectKeyPair = subjectKeyPair;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * An SMC-KT has no insured id.
	 */
	@JsonIgnore
	public String getInsuredId() {
		return null;
	}

	/**
	 * An SMC-KT states no profession.
	 */
	@JsonIgnore
	public Admission getAdmission() {
		return null;
	}

	/**
	 * The SMC-KT's PIN is never entered, so no PIN is listed.
	 */
	@XmlTransient
	@JsonIgnore
	public List<InitialPinStatus> getInitialPinStatusList() {
		// The returned list is immutable, so callers cannot add PINs to it.
		return Collections.emptyList();
	}
}
