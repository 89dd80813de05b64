/*
 * Kinds of timestamp, as plain constants that carry no data.
 */
package de.prinotor.puppetry.controller.verification;

public enum TimestampType {
	SIGNATURE_EMBEDDED_TIMESTAMP,
	QUALIFIED_TIMESTAMP,
	SYSTEM_TIMESTAMP,
	USER_DEFINED_TIMESTAMP;

}
