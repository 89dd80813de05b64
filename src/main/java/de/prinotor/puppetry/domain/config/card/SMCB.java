/*
 * Holds SMC-B and HBA card settings. Unlike the EHC card, the cardholder name and certificate
 * expiry are plain fields set directly. Ids come from the createPersistentSMCB methods, and copy
 * clears them. getInitialPinStatusList picks its PIN references by cardType: one basic PIN for
 * SMC-B types, or a basic PIN plus a QES PIN for any other type.
 */
package de.prinotor.puppetry.domain.config.card;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.prinotor.puppetry.domain.IdGenerator;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.komle.KomLeData;
import de.prinotor.puppetry.domain.config.card.qes.QesData;
import de.prinotor.puppetry.domain.helper.xmlAdapter.KeyPairAdapter;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Card configuration for an SMC-B, also used for HBA types through cardType. It is Cloneable
 * without overriding clone(), so copies are shallow and share nested objects. Read from JSON, it
 * ignores what the REST interface adds when it returns the card (its validation results).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
public class SMCB implements Card, Cloneable {

	@XmlAttribute(name = "id", required = true)
	protected String id;

	private String label;

	private String iccsn;

	private String cardHolderName;

	/**
	 * Has no default, so a null here is passed unchanged into the basic PIN entry.
	 */
	private PINStatus initialPinStatus;

	/**
	 * Read only for non-SMC-B card types; null becomes RETRY_COUNTER in the QES entry.
	 */
	private PINStatus qesPinStatus;

	private Date certExpirationDate;

	private CardVersion cardVersion;

	private CardType cardType = CardType.SMCB;
	private String description;
	private KeyPair subjectKeyPair;

	private CardCertificateStore certStore;
	
	/**
	 * Defaults to true for every new card.
	 */
	private boolean administrated = true;

	private Application application;

	private QesData qesData;
	
	private KomLeData komLeData;

	@JsonIgnore
	@XmlTransient
	private boolean isProtected = false;
	
	/**
	 * Has no default, so it is null unless set; the EHC card always returns a fixed admission
	 * instead.
	 */
	private Admission admission;

	public SMCB() {
		// NOP
	}

	/**
	 * Used only by createPersistentSMCB() to create a card that already has a generated id.
	 */
	private SMCB(String id) {
		this.id = id;
	}

	public static SMCB createPersistentSMCB() {
		return new SMCB(IdGenerator.generateId());
	}

	public static SMCB createPersistentSMCB(SMCB smcb) {
		// Overwrites any existing id and returns the same instance, not a copy.
		smcb.id = IdGenerator.generateId();
		return smcb;
	}

	/**
	 * 
	 * @param smcb
	 * @return a copy with id set to <code>null</code>.
	 * @throws CloneNotSupportedException
	 */
	public static SMCB copy(SMCB smcb) throws CloneNotSupportedException {
		// The cast holds because clone keeps the runtime class; the result is shallow, so
		// certStore, qesData and komLeData are shared with the original.
		SMCB copy = (SMCB) smcb.clone();
		copy.id = null;
		return copy;
	}

	public String getId() {
		return id;
	}

	public CardType getCardType() {
		return cardType;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

	@Deprecated
	public void setHBA(boolean isHba) {
		// true sets HBAX and false sets SMCB, replacing any G21 or other card type set before.
		this.setCardType(isHba ? CardType.HBAX : CardType.SMCB);
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public CardVersion getCardVersion() {
		return cardVersion;
	}

	public void setCardVersion(CardVersion cardVersion) {
		this.cardVersion = cardVersion;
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

	@XmlTransient
	public List<InitialPinStatus> getInitialPinStatusList() {
		List<InitialPinStatus> list = new ArrayList<>();
		// Example: SMCB or SMCB_G21 gives one SMC_BASIC entry; HBAX, or a null cardType, gives
		// HBA_BASIC plus HBA_QES.
		if (getCardType() == CardType.SMCB || getCardType() == CardType.SMCB_G21) {
			list.add(new InitialPinStatus(PINRef.SMC_BASIC, initialPinStatus, true));
		} else {
			list.add(new InitialPinStatus(PINRef.HBA_BASIC, initialPinStatus, true));
			PINStatus qesStatus = Optional.ofNullable(getQesPinStatus()).orElse(PINStatus.RETRY_COUNTER);
			list.add(new InitialPinStatus(PINRef.HBA_QES, qesStatus, true));
		}
		return list;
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

	public String getInsuredId() {
		// Always null, since this card type has no insured id.
		return null;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlJavaTypeAdapter(KeyPairAdapter.class)
	public KeyPair getSubjectKeyPair() {
		return subjectKeyPair;
	}

	public void setSubjectKeyPair(KeyPair subjectKeyPair) {
		this.subjectKeyPair = subjectKeyPair;
	}

	public CardCertificateStore getCertStore() {
		return certStore;
	}

	public void setCertStore(CardCertificateStore certStore) {
		this.certStore = certStore;
	}

	public boolean isProtected() {
		return isProtected;
	}

	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}
	
	public boolean isAdministrated() {
		return administrated;
	}

	public void setAdministrated(boolean administrated) {
		this.administrated = administrated;
	}
	
	public Admission getAdmission() {
		return admission;
	}

	public void setAdmission(Admission admission) {
		this.admission = admission;
	}

	public PINStatus getQesPinStatus() {
		return qesPinStatus;
	}

	public void setQesPinStatus(PINStatus qesPinStatus) {
		this.qesPinStatus = qesPinStatus;
	}
	
	public QesData getQesData() {
		return qesData;
	}

	public void setQesData(QesData qesData) {
		this.qesData = qesData;
	}

	public KomLeData getKomLeData() {
		return komLeData;
	}

	public void setKomLeData(KomLeData komLeData) {
		this.komLeData = komLeData;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	@Override
	public String toString() {
		// Shows only label and iccsn, like the EHC card's toString but with the prefix "SMCB".
		StringBuilder builder = new StringBuilder();
		builder.append("SMCB").append(" [");
		builder.append("label=").append(label).append(", ");
		builder.append("iccsn=").append(iccsn).append("]");
		return builder.toString();
	}
}
