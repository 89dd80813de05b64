/*
 * Each constant fixes what one simulated card read needs: the result number for the check record,
 * its text, the group it is offered under, the error the read fails with, the error code written
 * into the record, two update flags, and a private Behaviour. The boolean methods each test for
 * distinct Behaviour values, so at most one of them is true for any constant. isThrowError alone
 * also depends on its arguments. Only the first five constants carry a result number; the rest
 * return an empty getEventID and no check digit.
 */
package de.prinotor.puppetry.domain.config.card.ehc;

import de.prinotor.puppetry.domain.config.connection.ConError;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * The simulated outcome of reading an insured's card with online check: the check record (PN)
 * the card then holds (result, check digit, error code) and how the read behaves (delays,
 * errors, card removed).
 */
public enum PN {
	UPDATED(1, "Aktualisierungen durchgeführt", Group.ONLINE, null, null, true, true, Behaviour.NONE),
	NO_UPDATES(2, "Keine Aktualisierung erforderlich", Group.ONLINE, null, null, false, true, Behaviour.NONE),
	/**
	 * NO_ONLINE_CONNECTION and ERROR_CERT_CHECK set no read error, only an error code for the
	 * record. Their behaviour is NONE, so they never fail the read.
	 */
	NO_ONLINE_CONNECTION(3, "Aktualisierung technisch nicht möglich", Group.OFFLINE, null,
			ConError.E12999_CCS_UNSPECIFIED_ERROR, false, false, Behaviour.NONE),
	/**
	 * CERT_ONLINE_INVALID keeps result 4 for the record. It fails the read only when isThrowError
	 * gets online and checkOnline both true; otherwise it behaves like NONE.
	 */
	CERT_ONLINE_INVALID(4, "Authentifizierungszertifikat eGK ungültig", Group.ONLINE,
			ConError.E106_EHC_CERT_ONLINE_INVALID, null, false, false, Behaviour.ERROR_WHEN_CHECKED_ONLINE),
	ERROR_CERT_CHECK(5, "Online-Prüfung des Authentifizierungszertifikats technisch nicht möglich", Group.OFFLINE,
			null, ConError.E12999_CCS_UNSPECIFIED_ERROR, false, false, Behaviour.NONE),
	/**
	 * The constants from here on have no result number, so byEventIdOrDefault never returns them
	 * and getCheckDigit is empty.
	 */
	CERT_OFFLINE_INVALID(null, "Zertifikat der eGK offline ungültig", Group.ERROR,
			ConError.E107_EHC_CERT_OFFLINE_INVALID, null, false, false, Behaviour.ERROR),
	EHC_DISABLED(null, "Gesundheitsanwendung auf eGK gesperrt", Group.ERROR, ConError.E114_EHC_DISABLED, null,
			false, false, Behaviour.ERROR),
	/**
	 * UPDATE_FAILED has both update flags true, and its error is tested only by
	 * isThrowErrorAfterUpdate, never by isThrowError.
	 */
	UPDATE_FAILED(null, "Aktualisierung fehlgeschlagen", Group.ERROR, ConError.E3011_PROCESSING_VSD_FAILED, null,
			true, true, Behaviour.ERROR_AFTER_UPDATE),
	REMOVED_BEFORE_VALIDATION(null, "eGK vor der Prüfung gezogen", Group.CARD_REMOVED,
			ConError.E105_EHC_NOT_READABLE, null, false, false, Behaviour.REMOVE_BEFORE_VALIDATION),
	REMOVED_DURING_UPDATE(null, "eGK während der Aktualisierung gezogen", Group.CARD_REMOVED,
			ConError.E105_EHC_NOT_READABLE, null, true, true, Behaviour.REMOVE_DURING_UPDATE),
	/**
	 * REMOVED_BEFORE_READ has updatePossible true but hasUpdates false, unlike the other two
	 * removal outcomes, whose flags agree.
	 */
	REMOVED_BEFORE_READ(null, "eGK vor dem Lesen der Versichertendaten gezogen", Group.CARD_REMOVED,
			ConError.E105_EHC_NOT_READABLE, null, false, true, Behaviour.REMOVE_BEFORE_READ);

	/**
	 * Groups for choosing an outcome.
	 */
	public enum Group {
		ONLINE, OFFLINE, ERROR, CARD_REMOVED
	}

	/**
	 * Private, so callers see a constant's behaviour only through the boolean methods below.
	 */
	private enum Behaviour {
		NONE, ERROR, ERROR_WHEN_CHECKED_ONLINE, ERROR_AFTER_UPDATE, REMOVE_BEFORE_VALIDATION,
		REMOVE_DURING_UPDATE, REMOVE_BEFORE_READ
	}

	/**
	 * The result number is boxed so it can be null for outcomes that leave none.
	 */
	private final Integer eventID;
	private final String eventResult;
	private final Group group;
	/** the error the read answers with */
	private final ConError errorCode;
	/** the error code written into the check record */
	private final ConError errorCodeInXML;
	private final boolean hasUpdates;
	private final boolean updatePossible;
	private final Behaviour behaviour;

	PN(Integer eventID, String eventResult, Group group, ConError errorCode, ConError errorCodeInXML,
			boolean hasUpdates, boolean updatePossible, Behaviour behaviour) {
		this.eventID = eventID;
		this.eventResult = eventResult;
		this.group = group;
		this.errorCode = errorCode;
		this.errorCodeInXML = errorCodeInXML;
		this.hasUpdates = hasUpdates;
		this.updatePossible = updatePossible;
		this.behaviour = behaviour;
	}

	/**
	 * The outcome with the given result of a check record, NO_UPDATES for an unknown one.
	 */
	public static PN byEventIdOrDefault(int eventId) {
		// The null check comes before the comparison, which unboxes eventID and would otherwise
		// throw NullPointerException. For example, 4 returns CERT_ONLINE_INVALID, while 0 or 9
		// falls through to NO_UPDATES.
		for (PN pn : values()) {
			if (pn.eventID != null && pn.eventID == eventId) {
				return pn;
			}
		}
		return NO_UPDATES;
	}

	/**
	 * The result written into the check record; empty for outcomes that leave no check record.
	 */
	public Optional<Integer> getEventID() {
		return Optional.ofNullable(eventID);
	}

	/**
	 * The check digit of the check record, present with results 1 to 3.
	 */
	public Optional<byte[]> getCheckDigit() {
		// The digit is the ASCII bytes of PZ followed by the constant name. For example,
		// NO_UPDATES gives the 12 bytes of PZNO_UPDATES, and each call builds a new array.
		if (eventID != null && eventID <= 3) {
			return Optional.of(("PZ" + name()).getBytes(StandardCharsets.US_ASCII));
		}
		return Optional.empty();
	}

	public Optional<ConError> getErrorCodeInXML() {
		return Optional.ofNullable(errorCodeInXML);
	}

	public Optional<ConError> getErrorCode() {
		return Optional.ofNullable(errorCode);
	}

	public String getEventResult() {
		return eventResult;
	}

	public Group getGroup() {
		return group;
	}

	public boolean isHasUpdates() {
		return hasUpdates;
	}

	public boolean isUpdatePossible() {
		return updatePossible;
	}

	/**
	 * Whether the read fails before any update, given the connector's online state and whether
	 * the caller asked for an online check.
	 */
	public boolean isThrowError(boolean online, boolean checkOnline) {
		// ERROR fails regardless of the arguments. CERT_ONLINE_INVALID with online true and
		// checkOnline false returns false.
		return behaviour == Behaviour.ERROR
				|| (behaviour == Behaviour.ERROR_WHEN_CHECKED_ONLINE && online && checkOnline);
	}

	public boolean isThrowErrorAfterUpdate() {
		return behaviour == Behaviour.ERROR_AFTER_UPDATE;
	}

	public boolean removeCardBeforeValidateCard() {
		return behaviour == Behaviour.REMOVE_BEFORE_VALIDATION;
	}

	public boolean removeCardDuringUpdate() {
		return behaviour == Behaviour.REMOVE_DURING_UPDATE;
	}

	public boolean removeCardBeforeReadVSD() {
		return behaviour == Behaviour.REMOVE_BEFORE_READ;
	}
}
