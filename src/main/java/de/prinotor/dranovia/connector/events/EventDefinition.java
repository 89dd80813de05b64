/*
 * Declares what every connector event supplies: a code, type, severity, parameter names, display
 * and recording flags and a logging marker. Default methods derive the main parameters, prefix
 * matching and a label from these.
 */
package de.prinotor.dranovia.connector.events;

import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import org.slf4j.Marker;

public interface EventDefinition {

	public abstract String name();
	public abstract String getCode();
	public abstract EventType getEventType();
	public abstract EventSeverityType getSeverity();
	public abstract String[] getParameterNames();

	/**
	 * Keeps the leading parameter names and drops as many trailing ones as there are descriptions,
	 * e.g. Value, CtId, Bedeutung with one description gives Value, CtId. Descriptions must not
	 * outnumber the names.
	 */
	default public String[] getMainParameterNames() {
		final String[] allParameterNames = getParameterNames();
		final String[] descriptionNames = getDescriptions();
		final String[] mainParameterNames = new String[allParameterNames.length - descriptionNames.length];
		System.arraycopy(allParameterNames, 0, mainParameterNames, 0, mainParameterNames.length);
		return mainParameterNames;
	}

	default public String[] getDescriptions() {
		return new String[0];
	};

	public abstract boolean getShownToUser();
	public abstract boolean getRecorded();
	public abstract Marker getMarker();

	default public boolean matchesCodePrefix(final String prefix) {
		final String code = getCode();
		return code == null ? false : code.startsWith(prefix);
	}

	default String getLabel() {
		return getCode();
	}
}
