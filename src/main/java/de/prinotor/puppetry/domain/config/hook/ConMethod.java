/*
 * Maps each hookable connector operation to the service that offers it, its operation name in the
 * specification and the set of connector errors it may answer with. Each entry builds its error
 * set once, when the enum loads, by merging the ConErrorSource groups from ConErrorCollections in
 * the order they are listed. byService filters the entries by service. The error set marks which
 * errors fit a hook configured for that operation.
 */
package de.prinotor.puppetry.domain.config.hook;

import static de.prinotor.puppetry.domain.config.connection.ConErrorCollections.*;

import de.prinotor.puppetry.domain.ConErrorSource;
import de.prinotor.puppetry.domain.config.connection.ConError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The operations of the connector services, with the service they belong to and the errors they
 * can answer with (the errors a service hook may raise for them).
 */
public enum ConMethod {
	// CardService
	VERIFY_PIN(ConService.CARD_SERVICE, "VerifyPin", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	/**
	 * The arguments after the name are ConErrorSource groups. If an error appeared in two of the
	 * groups, it would be kept once, at the position where it first appears.
	 */
	CHANGE_PIN(ConService.CARD_SERVICE, "ChangePin", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	GET_PIN_STATUS(ConService.CARD_SERVICE, "GetPinStatus", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	UNBLOCK_PIN(ConService.CARD_SERVICE, "UnblockPin", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	ENABLE_PIN(ConService.CARD_SERVICE, "EnablePin", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	DISABLE_PIN(ConService.CARD_SERVICE, "DisablePin", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	// CardTerminalService
	REQUEST_CARD(ConService.CARD_TERMINAL_SERVICE, "RequestCard", GENERAL_ERRORS, TERMINAL_ERRORS, CARD_ERRORS),
	EJECT_CARD(ConService.CARD_TERMINAL_SERVICE, "EjectCard", GENERAL_ERRORS, TERMINAL_ERRORS, CARD_ERRORS),
	// EventService
	GET_CARDS(ConService.EVENT_SERVICE, "GetCards", GENERAL_ERRORS, TERMINAL_ERRORS),
	GET_CARD_TERMINALS(ConService.EVENT_SERVICE, "GetCardTerminals", GENERAL_ERRORS),
	GET_RESOURCE_INFORMATION(ConService.EVENT_SERVICE, "GetResourceInformation", GENERAL_ERRORS, TERMINAL_ERRORS, CARD_ERRORS),
	SUBSCRIBE(ConService.EVENT_SERVICE, "Subscribe", GENERAL_ERRORS),
	UNSUBSRIBE(ConService.EVENT_SERVICE, "Unsubscribe", GENERAL_ERRORS),
	RENEW_SUBSCRIPTIONS(ConService.EVENT_SERVICE, "RenewSubscriptions", GENERAL_ERRORS),
	GET_SUBSCRIPTION(ConService.EVENT_SERVICE, "GetSubscription", GENERAL_ERRORS),
	// CertificateService
	CHECK_CERTIFICATE_EXPIRATION(ConService.CERTIFICATE_SERVICE, "CheckCertificateExpiration", GENERAL_ERRORS, CARD_ERRORS),
	READ_CARD_CERTIFICATE(ConService.CERTIFICATE_SERVICE, "ReadCardCertificate", GENERAL_ERRORS, CARD_ERRORS),
	VERIFY_CERTIFICATE(ConService.CERTIFICATE_SERVICE, "VerifyCertificate", GENERAL_ERRORS),
	// EncryptionService
	ENCRYPT_DOCUMENT(ConService.ENCRYPTION_SERVICE, "EncryptDocument", GENERAL_ERRORS, CARD_ERRORS, TUC_KON_070_HYBRID_ENCRYPT_DATA_ERRORS),
	DECRYPT_DOCUMENT(ConService.ENCRYPTION_SERVICE, "DecryptDocument", GENERAL_ERRORS, CARD_ERRORS, TUC_KON_071_HYBRID_DECRYPT_DATA_ERRORS),
	// SignatureService
	SIGN_DOCUMENT(ConService.SIGNATURE_SERVICE, "SignDocument", GENERAL_ERRORS, CARD_ERRORS, TUC_KON_150_SIGN_DOCUMENT_QES_ERRORS, TUC_KON_160_SIGN_DOCUMENT_NON_QES_ERRORS),
	/**
	 * VerifyDocument takes both the QES and the non-QES verification errors but, unlike
	 * SignDocument, no card errors.
	 */
	VERIFY_DOCUMENT(ConService.SIGNATURE_SERVICE, "VerifyDocument", GENERAL_ERRORS, TUC_KON_151_VERIFY_QES_SIGNATURE_ERRORS, TUC_KON_161_VERIFY_NON_QES_SIGNATURE_ERRORS),
	GET_JOB_NUMBER(ConService.SIGNATURE_SERVICE, "GetJobNumber", GENERAL_ERRORS),
	STOP_SIGNATURE(ConService.SIGNATURE_SERVICE, "StopSignature", GENERAL_ERRORS),
	// VSDService, KVKService
	READ_VSD(ConService.VSD_SERVICE, "ReadVSD", GENERAL_ERRORS, CARD_ERRORS),
	READ_KVK(ConService.KVK_SERVICE, "ReadKVK", GENERAL_ERRORS, CARD_ERRORS),
	// NFDService, DPEService
	READ_NFD(ConService.NFD_SERVICE, "ReadNFD", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	WRITE_NFD(ConService.NFD_SERVICE, "WriteNFD", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	ERASE_NFD(ConService.NFD_SERVICE, "EraseNFD", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	READ_DPE(ConService.DPE_SERVICE, "ReadDPE", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	WRITE_DPE(ConService.DPE_SERVICE, "WriteDPE", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	ERASE_DPE(ConService.DPE_SERVICE, "EraseDPE", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	// AMTSService
	READ_MP(ConService.AMTS_SERVICE, "ReadMP", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	WRITE_MP(ConService.AMTS_SERVICE, "WriteMP", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	READ_CONSENT(ConService.AMTS_SERVICE, "ReadConsent", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	WRITE_CONSENT(ConService.AMTS_SERVICE, "WriteConsent", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	DELETE_CONSENT(ConService.AMTS_SERVICE, "DeleteConsent", GENERAL_ERRORS, CARD_ERRORS, PIN_ERRORS),
	// TB-Auth
	ISSUE_TOKEN(ConService.I_IDP_AUTH_ACTIVE_CLIENT_SERVICE, "IssueToken", GENERAL_ERRORS, STS_ERRORS),
	RENEW_TOKEN(ConService.I_IDP_AUTH_ACTIVE_CLIENT_SERVICE, "RenewToken", GENERAL_ERRORS, STS_ERRORS),
	CANCEL_TOKEN(ConService.I_IDP_AUTH_ACTIVE_CLIENT_SERVICE, "CancelToken", GENERAL_ERRORS, STS_ERRORS),
	/**
	 * SignIn and SignOut belong to TBAUTH_PASSIVE_CLIENT, whose service name is
	 * "I_IDP_Auth_Passive_Client", so byService groups them apart from the active-client
	 * operations.
	 */
	SIGN_IN(ConService.TBAUTH_PASSIVE_CLIENT, "SignIn", GENERAL_ERRORS, STS_ERRORS),
	SIGN_OUT(ConService.TBAUTH_PASSIVE_CLIENT, "SignOut", GENERAL_ERRORS, STS_ERRORS),
	SIGN_TOKEN(ConService.I_LOCAL_IDP_SERVICE, "SignToken", GENERAL_ERRORS, STS_ERRORS);

	private final ConService service;
	/**
	 * Separate from Enum.name(): name() still returns the constant name such as "VERIFY_PIN",
	 * while getName returns this specification name such as "VerifyPin".
	 */
	private final String name;
	/**
	 * A LinkedHashSet, so duplicates across the error groups collapse and iteration follows the
	 * order in which the groups and their errors were added.
	 */
	private final Collection<ConError> expectedErrors = new LinkedHashSet<>();

	ConMethod(ConService service, String name, ConErrorSource... errorSources) {
		this.service = service;
		this.name = name;
		// Groups are merged in argument order; with no groups the set would stay empty.
		for (ConErrorSource source : errorSources) {
			expectedErrors.addAll(source.getErrors());
		}
	}

	/**
	 * The operations of the given service, in declaration order.
	 */
	public static List<ConMethod> byService(ConService service) {
		// A fresh list is built on every call, so callers may change it freely. It is never null,
		// and it is empty for a null service, since every entry has a service set.
		List<ConMethod> methods = new ArrayList<>();
		for (ConMethod method : values()) {
			// Identity comparison suffices for enum constants.
			if (method.service == service) {
				methods.add(method);
			}
		}
		return methods;
	}

	public ConService getService() {
		return service;
	}

	/**
	 * The operation name of the specification.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the set itself, not a copy. Because the set belongs to the enum constant, a change
	 * made through it would show for every later caller.
	 */
	public Collection<ConError> getExpectedErrors() {
		return expectedErrors;
	}
}
