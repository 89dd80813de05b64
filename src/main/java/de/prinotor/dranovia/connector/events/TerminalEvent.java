/*
 * Lists the card-terminal events the connector can raise. Each constant fixes its code, event
 * type, severity, recording and display flags, parameter names and labels, with one marker built
 * from the type name and the labels. Several constants share the code CT/ERROR and are told apart
 * by getLabel overrides. fromCode maps a code back to a constant, throwing UnknownEventException
 * with category CT when none matches. No descriptions are supplied, so main parameter names equal
 * all parameter names.
 */
package de.prinotor.dranovia.connector.events;

import static de.prinotor.dranovia.connector.label.ConnectorLabel.CARDS;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.PKI;
import static de.prinotor.dranovia.spec.SpecDocument.gemSpec_Kon;
import static de.dranovia.ws.conn.eventservice.v7.EventSeverityType.ERROR;
import static de.dranovia.ws.conn.eventservice.v7.EventSeverityType.INFO;
import static de.dranovia.ws.conn.eventservice.v7.EventType.OPERATION;
import static de.dranovia.ws.conn.eventservice.v7.EventType.SECURITY;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.annotation.Specification;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

@Specification(
        document = gemSpec_Kon,
        section = "Anhang F S.502")
public enum TerminalEvent implements EventDefinition {

	/**
	 * The five CT/ERROR constants differ only in label suffix, event type and labels. Each
	 * getLabel appends its suffix to the interface default, which returns the code, giving for
	 * example CT/ERROR (BLOCKED).
	 */
	TERMINAL_ERROR_BLOCKED("CT/ERROR", OPERATION, ERROR, true, true,
			new String[] { "CTID", "Name", "Error", "Bedeutung" }, CARDS) {
		@Override
		public String getLabel() {
			return super.getLabel() + " (BLOCKED)";
		}
	},
	TERMINAL_ERROR_VERSION("CT/ERROR", OPERATION, ERROR, true, true,
			new String[] { "CTID", "Name", "Error", "Bedeutung" }, CARDS) {
		@Override
		public String getLabel() {
			return super.getLabel() + " (VERSION)";
		}
	},
	/**
	 * The only CT/ERROR variant that carries PKI as well as CARDS.
	 */
	TERMINAL_ERROR_CONNECTION("CT/ERROR", SECURITY, ERROR, true, true,
			new String[] { "CTID", "Name", "Error", "Bedeutung" }, CARDS, PKI) {
		@Override
		public String getLabel() {
			return super.getLabel() + " (CONNECTION)";
		}
	},
	TERMINAL_ERROR_SESSION("CT/ERROR", SECURITY, ERROR, true, true,
			new String[] { "CTID", "Name", "Error", "Bedeutung" }, CARDS) {
		@Override
		public String getLabel() {
			return super.getLabel() + " (SESSION)";
		}
	},
	TERMINAL_ERROR_SICCT_ERROR("CT/ERROR", OPERATION, ERROR, true, true,
			new String[] { "CTID", "Name", "Error", "Bedeutung" }, CARDS) {
		@Override
		public String getLabel() {
			return super.getLabel() + " (SICCT)";
		}
	},
	TERMINAL_CONNECTED("CT/CONNECTED", OPERATION, INFO, true, true,
			new String[] { "CtID", "Hostname" }, CARDS),

	TERMINAL_DISCONNECTED("CT/DISCONNECTED", OPERATION, INFO, true, true,
			new String[] { "CtID", "Hostname" }, CARDS),
	TERMINAL_ERROR_TSL_CONNECTION("CT/TLS_ESTABLISHMENT_FAILURE", SECURITY, ERROR, true, true,
			new String[] { "CTID", "Name", "Error", "Bedeutung" }, CARDS, PKI),
	TERMINAL_ERROR_ADDING("CT/s", OPERATION, ERROR, true, true,
			new String[] { "IP", "Name", "Error", "Bedeutung" }, CARDS),

	/**
	 * The two slot events are the only constants with recorded and shownToUser both false.
	 */
	TERMINAL_SLOT_FREE("CT/SLOT_FREE", OPERATION, INFO, false, false,
			new String[] { "CtID", "SlotNo" }, CARDS),
	TERMINAL_SLOT_IN_USE("CT/SLOT_IN_USE", OPERATION, INFO, false, false,
			new String[] { "CtID", "SlotNo" }, CARDS);

	/**
	 * Returns the first constant in declaration order whose code equals the argument. CT/ERROR
	 * therefore always resolves to TERMINAL_ERROR_BLOCKED, and the other four CT/ERROR variants
	 * are never returned. A null code matches nothing and throws.
	 */
	public static TerminalEvent fromCode(final String code) {
		return Arrays.stream(TerminalEvent.values())
				.filter(e -> e.code.equals(code))
				.findFirst()
				.orElseThrow(UnknownEventException.unknownEvent("CT", code));
	}

	private final String code;
	private final EventType eventType;
	private final EventSeverityType severity;
	private boolean shownToUser;
	private boolean recorded;
	private Marker marker;
	private final String[] parameterNames;

	/**
	 * Takes the same arguments in the same order as OperationalStateEvent, but without a
	 * description, so getDescriptions keeps the interface default of an empty array.
	 */
	TerminalEvent(final String code, final EventType eventType, final EventSeverityType severity, boolean recorded,
			boolean shownToUser, final String[] parameterNames, final Marker ... markers) {
		this.code = code;
		this.eventType = eventType;
		this.severity = severity;
		this.parameterNames = parameterNames;
		this.shownToUser = shownToUser;
		this.recorded = recorded;
		this.marker = CombinedMarkerFactory.createCobinedMarker(eventType.name(), markers);
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public EventType getEventType() {
		return eventType;
	}

	@Override
	public EventSeverityType getSeverity() {
		return severity;
	}

	@Override
	public String[] getParameterNames() {
		return parameterNames;
	}

	@Override
	public boolean getShownToUser() {
		return shownToUser;
	}

	@Override
	public boolean getRecorded() {
		return recorded;
	}

	@Override
	public Marker getMarker() {
		return marker;
	}
}
