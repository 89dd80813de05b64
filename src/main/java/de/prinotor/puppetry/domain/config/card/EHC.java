/*
 * Card configuration for an EHC card: a mutable bean that JAXB and Jackson read and write. Factory
 * methods give it a generated id, and copy produces a clone without one. The cardholder name,
 * insured id and certificate expiry are not stored on the card; they are read from the nested VSDM
 * data and state data. getInitialPinStatusList combines the basic PIN status with the NFDM and
 * AMTS settings into a fixed list of PIN entries, and uses RETRY_COUNTER wherever a nested object
 * or value is missing.
 */
package de.prinotor.puppetry.domain.config.card;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.prinotor.puppetry.domain.IdGenerator;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.amts.AMTS;
import de.prinotor.puppetry.domain.config.card.ehc.EHCStateData;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.card.ehc.XMLData;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;
import de.prinotor.puppetry.domain.helper.xmlAdapter.KeyPairAdapter;

import java.beans.Transient;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class EHC implements Card, Cloneable {

	/**
	 * Stays null until a createPersistentEHC method or unmarshalling sets it, and copy resets it
	 * to null.
	 */
	@XmlAttribute(name = "id", required = true)
	protected String id;

	private String label;

	private String iccsn;

	/**
	 * Feeds only the EHC_BASIC entry of getInitialPinStatusList; the other PINs get their status
	 * from nfdm and amts.
	 */
	private PINStatus initialPinStatus = PINStatus.TRANSPORT_PIN;

	private VSDMData data;
	private EHCStateData status;
	private XMLData xmlData;
	private NFDM nfdm;
	private AMTS amts;
	
	private CardVersion cardVersion;

	private CardType cardType = CardType.EHC;
	private String description;
	private KeyPair subjectKeyPair;

	private CardCertificateStore certStore;

	private Application application;

	/**
	 * Excluded from both JSON and XML, so it is runtime-only and is false again after the card is
	 * loaded.
	 */
	@JsonIgnore
	@XmlTransient
	private boolean isProtected = false;

	public EHC() {
		// NOP
	}

	public EHC(Application application) {
		this.application = application;
	}

	public static EHC createPersistentEHC() {
		return createPersistentEHC(new EHC());
	}

	/**
	 * Overwrites any id the instance already has and returns that same instance, not a copy.
	 */
	public static EHC createPersistentEHC(EHC ehc) {
		ehc.id = IdGenerator.generateId();
		return ehc;
	}

	/**
	 * 
	 * @param ehc
	 * @return a copy with id set to <code>null</code>.
	 * @throws CloneNotSupportedException
	 */
	public static EHC copy(EHC ehc) throws CloneNotSupportedException {
		// EHC does not override clone, so the copy is shallow: data, status, nfdm, amts, the key
		// pair and the certificate store are shared with the original.
		EHC copy = (EHC) ehc.clone();
		copy.id = null;
		return copy;
	}

	public String getId() {
		return id;
	}

	@JsonIgnore
	@Override
	public String getCardHolderName() {
		// Example: given name "Max" and surname "Muster" give "Max Muster"; a surname alone gives
		// "Muster" with no leading space; null data gives "", never null.
		StringBuilder cardHolderName = new StringBuilder();
		if (data != null) {
			if (data.getGivenName() != null && !data.getGivenName().isEmpty()) {
				cardHolderName.append(data.getGivenName());
			}
			if (data.getSurname() != null && !data.getSurname().isEmpty()) {
				if (cardHolderName.length() > 0) {
					cardHolderName.append(" ");
				}
				cardHolderName.append(data.getSurname());
			}
		}
		return cardHolderName.toString();
	}
	
	@Override
	public CardVersion getCardVersion() {
		return cardVersion;
	}

	public void setCardVersion(CardVersion version) {
		this.cardVersion = version;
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

	public PINStatus getInitialPinStatus() {
		return initialPinStatus;
	}

	public void setInitialPinStatus(PINStatus initialPinStatus) {
		this.initialPinStatus = initialPinStatus;
	}

	@XmlTransient
	public List<InitialPinStatus> getInitialPinStatusList() {
		List<InitialPinStatus> list = new ArrayList<>();
		// The list always has ten entries in this order: BASIC, NFD, NFD_READ, DPE, DPE_READ, GDD,
		// OSE, AMTS_G2, AMTS_G21, AMTS_REP.
		list.add(new InitialPinStatus(PINRef.EHC_BASIC, initialPinStatus, true));

		// These defaults hold when nfdm or its details are null. When details exist, the base PIN
		// and its READ variant take the same status and MR-PIN flag.
		InitialPinStatus nfdStatus = new InitialPinStatus(PINRef.EHC_NFD, PINStatus.RETRY_COUNTER, true);
		InitialPinStatus nfdReadStatus = new InitialPinStatus(PINRef.EHC_NFD_READ, PINStatus.RETRY_COUNTER, true);
		InitialPinStatus dpeStatus = new InitialPinStatus(PINRef.EHC_DPE, PINStatus.RETRY_COUNTER, true);
		InitialPinStatus dpeReadStatus = new InitialPinStatus(PINRef.EHC_DPE_READ, PINStatus.RETRY_COUNTER, true);
		if (nfdm != null) {
			if (nfdm.getNfdDetails() != null) {
				nfdStatus = new InitialPinStatus(PINRef.EHC_NFD, nfdm.getNfdDetails().getPinStatus(),
						nfdm.getNfdDetails().getMrpinActive());
				nfdReadStatus = new InitialPinStatus(PINRef.EHC_NFD_READ, nfdm.getNfdDetails().getPinStatus(),
						nfdm.getNfdDetails().getMrpinActive());
			}
			if (nfdm.getDpeDetails() != null) {
				dpeStatus = new InitialPinStatus(PINRef.EHC_DPE, nfdm.getDpeDetails().getPinStatus(),
						nfdm.getDpeDetails().getMrpinActive());
				dpeReadStatus = new InitialPinStatus(PINRef.EHC_DPE_READ, nfdm.getDpeDetails().getPinStatus(),
						nfdm.getDpeDetails().getMrpinActive());
			}
		}
		list.add(nfdStatus);
		list.add(nfdReadStatus);

		list.add(dpeStatus);
		list.add(dpeReadStatus);

		list.add(new InitialPinStatus(PINRef.EHC_GDD, PINStatus.RETRY_COUNTER, true));
		list.add(new InitialPinStatus(PINRef.EHC_OSE, PINStatus.RETRY_COUNTER, true));
		
		// A null value from a getter also falls back to the default, because Optional.map yields
		// empty on null. Example: with no amts, both AMTS entries get RETRY_COUNTER with the flag
		// true. AMTS_G2 and AMTS_G21 always share one status, while AMTS_REP uses the
		// representative PIN status and always passes true.
		Optional<AMTS> amtsOpt = Optional.ofNullable(amts);
		PINStatus pinStatus = amtsOpt.map(AMTS::getPinStatus).orElse(PINStatus.RETRY_COUNTER);
		PINStatus rppinStatus = amtsOpt.map(AMTS::getPinStatusVertreterPin).orElse(PINStatus.RETRY_COUNTER);
		boolean mrpinActive = amtsOpt.map(AMTS::getMrpin).orElse(Boolean.TRUE);
		list.add(new InitialPinStatus(PINRef.EHC_AMTS_G2, pinStatus, mrpinActive));
		list.add(new InitialPinStatus(PINRef.EHC_AMTS_G21, pinStatus, mrpinActive));
		list.add(new InitialPinStatus(PINRef.EHC_AMTS_REP, rppinStatus, true));

		return list;
	}

	public VSDMData getData() {
		return data;
	}

	public void setData(VSDMData data) {
		this.data = data;
	}

	public EHCStateData getStatus() {
		return status;
	}

	public void setStatus(EHCStateData status) {
		this.status = status;
	}

	public XMLData getXmlData() {
		return xmlData;
	}

	public void setXmlData(XMLData xmlData) {
		this.xmlData = xmlData;
	}

	@Deprecated
	public void setKVK(boolean isKvk) {
		// true sets KVK and false sets EHC, replacing whatever card type was set before.
		this.setCardType(isKvk ? CardType.KVK : CardType.EHC);
	}

	public CardType getCardType() {
		return cardType;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Transient
	public String getInsuredId() {
		// Returns null when no VSDM data is set, rather than failing.
		return data != null ? data.getInsuredId() : null;
	}

	@Transient
	@Override
	public Date getCertExpirationDate() {
		// Comes from the state data, not a field of its own; null when no status is set.
		return status != null ? status.getCertExpirationDate() : null;
	}

	/**
	 * The key pair is written to and read from XML through KeyPairAdapter.
	 */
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

	@JsonIgnore
	@Override
	public Admission getAdmission() {
		// Fixed for this card type, independent of any field.
		return Admission.VERSICHERTER;
	}

	public NFDM getNfdm() {
		return nfdm;
	}

	public void setNfdm(NFDM nfdm) {
		this.nfdm = nfdm;
	}

	public AMTS getAmts() {
		return amts;
	}

	public void setAmts(AMTS amts) {
		this.amts = amts;
	}
	
	public Application getApplication() {
		return application;
	}
	
	public void setApplication(Application application) {
		this.application = application;
	}

	@Override
	public String toString() {
		// Shows only label and iccsn, e.g. "EHC [label=null, iccsn=null]" for a new card.
		StringBuilder builder = new StringBuilder();
		builder.append("EHC").append(" [");
		builder.append("label=").append(label).append(", ");
		builder.append("iccsn=").append(iccsn).append("]");
		return builder.toString();
	}

}
