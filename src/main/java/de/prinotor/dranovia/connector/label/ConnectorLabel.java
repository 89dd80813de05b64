/*
 * Lists the label markers the connector can attach, one constant per label.
 */
package de.prinotor.dranovia.connector.label;

import de.prinotor.commons.logging.slf4j.marker.SimpleLabelMarker;

public enum ConnectorLabel implements SimpleLabelMarker {
	BOOTUP, STATE, TIME, PKI, CARDS, NET, LOG, MGM, KSR, EPA;

}
