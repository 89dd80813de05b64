/*
 * Lists the answers a simulated certificate read can give: no certificates, each combination of an
 * HBA's or an SMC-B's certificates, or a connector error. Every entry also names the kind of card
 * it fits, so a list can be narrowed to the answers a given card could give. Error entries read
 * their text from a ConError at load time and keep it for the code.
 */
package de.prinotor.puppetry.domain.config.card.qes;

import de.prinotor.puppetry.domain.config.connection.ConError;

/**
 * Simulated outcomes of reading the certificates of a card: which certificates it returns.
 * Entries without a ConError carry their own German text; the E-entries take their text and code
 * from a ConError.
 */
public enum ReadCardCertificate {
	NO_ANSWER("Keine Zertifikate", QesCardType.ANY),
	/**
	 * Multi-certificate entries join the names with a comma and a space in a fixed order: AUT
	 * first, then ENC, then QES or OSIG. The text is for display and is not split anywhere here.
	 */
	C_HP_AUT("C.HP.AUT", QesCardType.HBA),
	C_HP_ENC("C.HP.ENC", QesCardType.HBA),
	C_HP_QES("C.HP.QES", QesCardType.HBA),
	C_HP_AUT_ENC("C.HP.AUT, C.HP.ENC", QesCardType.HBA),
	C_HP_AUT_QES("C.HP.AUT, C.HP.QES", QesCardType.HBA),
	C_HP_ENC_QES("C.HP.ENC, C.HP.QES", QesCardType.HBA),
	C_HP_AUT_ENC_QES("C.HP.AUT, C.HP.ENC, C.HP.QES", QesCardType.HBA),
	C_HCI_AUT("C.HCI.AUT", QesCardType.SMCB),
	C_HCI_ENC("C.HCI.ENC", QesCardType.SMCB),
	C_HCI_SIG("C.HCI.OSIG", QesCardType.SMCB),
	C_HCI_AUT_ENC("C.HCI.AUT, C.HCI.ENC", QesCardType.SMCB),
	C_HCI_AUT_SIG("C.HCI.AUT, C.HCI.OSIG", QesCardType.SMCB),
	C_HCI_ENC_SIG("C.HCI.ENC, C.HCI.OSIG", QesCardType.SMCB),
	C_HCI_AUT_ENC_SIG("C.HCI.AUT, C.HCI.ENC, C.HCI.OSIG", QesCardType.SMCB),
	/**
	 * Errors are marked ANY, so they remain available whatever card is chosen.
	 */
	E4000(ConError.E4000_SYNTAX, QesCardType.ANY),
	E4004(ConError.E4004_INVALID_PRINCIPAL_ID, QesCardType.ANY),
	E4005(ConError.E4005_INVALID_CLIENTSYSTEM_ID, QesCardType.ANY),
	E4006(ConError.E4006_INVALID_WORKPLACE_ID, QesCardType.ANY),
	E4010(ConError.E4010_INVALID_PRINCIPAL_CLIENTSYSTEM, QesCardType.ANY),
	E4011(ConError.E4011_INVALID_PRINCIPAL_WORKPLACE, QesCardType.ANY),
	E4012(ConError.E4012_INVALID_PRINCIPAL_TERMINAL, QesCardType.ANY),
	E4014(ConError.E4014_INVALID_PRINCIPAL_CLIENTSYSTEM_WORKPLACE, QesCardType.ANY),
	E4093(ConError.E4093_CARD_OCCUPIED, QesCardType.ANY),
	E4149(ConError.E4149_INVALID_CERT_REFERENCE, QesCardType.ANY),
	E4090(ConError.E4090_ACCESS_TO_EHC_NOT_PERMITTED, QesCardType.ANY);

	private final String value;
	private final ConError conError;
	private final QesCardType qesCardType;

	ReadCardCertificate(String value, QesCardType qesCardType) {
		this.value = value;
		this.conError = null;
		this.qesCardType = qesCardType;
	}

	ReadCardCertificate(ConError conError, QesCardType qesCardType) {
		this.value = conError.getErrorText();
		this.conError = conError;
		this.qesCardType = qesCardType;
	}

	public String getValue() {
		return value;
	}

	public ConError getConError() {
		return conError;
	}

	/**
	 * The kind of card this answer fits; ANY for answers every card can give.
	 */
	public QesCardType getQesCardType() {
		// Example: keeping entries whose type is ANY or SMCB leaves NO_ANSWER, the seven C_HCI
		// entries and all eleven error entries.
		return qesCardType;
	}

	/**
	 * Error entries read "<error text> (Fehlercode <code>)". Entries without a ConError return
	 * their text unchanged.
	 */
	public String getDescription() {
		return value + (conError != null ? " (Fehlercode " + conError.getCode() + ")" : "");
	}
}
