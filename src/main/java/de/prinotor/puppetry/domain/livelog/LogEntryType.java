package de.prinotor.puppetry.domain.livelog;

/**
 * The kinds of entries in the live log.
 */
public enum LogEntryType {
    /** A SOAP call that is still being processed. */
    CALL_REQUEST,
    /** A SOAP call that has been answered. */
    CALL_RESPONSE,
    /** A request of the service directory (connector.sds). */
    CALL_SDS,
    /** An event that was sent or, with events suppressed, only recorded. */
    EVENT,
    /** An informational message. */
    MESSAGE,
    /** A rejected request or another failure. */
    ERROR
}
