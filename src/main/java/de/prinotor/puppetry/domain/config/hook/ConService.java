/*
 * Lists the hookable connector services with their service names from the specification. ConMethod
 * refers to these entries to group its operations, and getName gives the specification spelling,
 * e.g. "I_IDP_Auth_Active_Client".
 */
package de.prinotor.puppetry.domain.config.hook;

/**
 * The connector services whose operations can be hooked; the name is the service name of the
 * specification.
 */
public enum ConService {
	CARD_SERVICE("CardService"),
	CARD_TERMINAL_SERVICE("CardTerminalService"),
	EVENT_SERVICE("EventService"),
	CERTIFICATE_SERVICE("CertificateService"),
	ENCRYPTION_SERVICE("EncryptionService"),
	SIGNATURE_SERVICE("SignatureService"),
	VSD_SERVICE("VSDService"),
	KVK_SERVICE("KVKService"),
	NFD_SERVICE("NFDService"),
	DPE_SERVICE("DPEService"),
	AMTS_SERVICE("AMTSService"),
	I_IDP_AUTH_ACTIVE_CLIENT_SERVICE("I_IDP_Auth_Active_Client"),
	/**
	 * Constant name and service name differ in form here: TBAUTH_PASSIVE_CLIENT maps to
	 * "I_IDP_Auth_Passive_Client".
	 */
	TBAUTH_PASSIVE_CLIENT("I_IDP_Auth_Passive_Client"),
	I_LOCAL_IDP_SERVICE("I_Local_IDP_Service");

	private final String name;

	ConService(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
