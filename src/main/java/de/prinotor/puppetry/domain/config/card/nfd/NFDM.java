/*
 * Bundles the emergency data application of one card: the answer mode, the signature check outcome
 * and the details of both data sets. Every field starts as null, unlike the mail accounts, so a
 * missing element leaves that part unset instead of defaulted.
 */
package de.prinotor.puppetry.domain.config.card.nfd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The emergency data application of a card (NFD and DPE) with the simulated answers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NFDM {

	/**
	 * Null here is not the same as ERFOLGSFALL, so callers must handle an unset answer mode
	 * themselves.
	 */
	private Antwortverhalten antwortverhalten;
	private VerificationResult verificationResult;
	private NFDDetail nfdDetails;
	private DPEDetail dpeDetails;

	public Antwortverhalten getAntwortverhalten() {
		return antwortverhalten;
	}

	public void setAntwortverhalten(Antwortverhalten antwortverhalten) {
		this.antwortverhalten = antwortverhalten;
	}

	public VerificationResult getVerificationResult() {
		return verificationResult;
	}

	public void setVerificationResult(VerificationResult verificationResult) {
		this.verificationResult = verificationResult;
	}

	public NFDDetail getNfdDetails() {
		return nfdDetails;
	}

	public void setNfdDetails(NFDDetail nfdDetails) {
		this.nfdDetails = nfdDetails;
	}

	public DPEDetail getDpeDetails() {
		return dpeDetails;
	}

	public void setDpeDetails(DPEDetail dpeDetails) {
		this.dpeDetails = dpeDetails;
	}
}
