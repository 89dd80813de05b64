/*
 * Defines the VSDM event types as enum constants. Each constant carries an event code, event type,
 * severity, parameter names, two flags and a logging marker, all served through the
 * EventDefinition getters. fromCode maps an incoming code string back to its constant.
 */
package de.prinotor.dranovia.connector.events;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.annotation.Specification;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

@Specification(document = de.prinotor.dranovia.spec.SpecDocument.gemSpec_FM_VSDM, section = "Tabelle 16 S.38")
public enum VsdmEvent implements EventDefinition {
	/**
	 * Both constants pass true for the logged and reported flags and give no tags, so each marker
	 * is built from "FM" alone.
	 */
	VSDM_PROGRESS_UPDATE("VSDM/PROGRESS/UPDATE", EventType.OPERATION, EventSeverityType.INFO, true, true, new String[] {
			"CardHandle", "ICCSN", "CtID", "SlotID", "CardHolderName", "KVNR" } ),

	VDSM_PROGRESS_READVSD("VSDM/PROGRESS/READVSD", EventType.OPERATION, EventSeverityType.INFO, true, true, new String[] {
			"CardHandle", "ICCSN", "CtID", "SlotID", "CardHolderName", "KVNR" } );

	private final String code;
	private final EventType category;
	private final EventSeverityType severity;
	private final String[] fieldNames;
	/**
	 * Served by getShownToUser. The constructor takes logged before reported, so swapping those
	 * two arguments silently swaps the flags.
	 */
	private boolean reported;
	private boolean logged;

	private Marker marker;

	/**
	 * Scans the constants in declaration order and returns the first whose code matches exactly.
	 * An unmatched or null code ends in the exception supplied by UnknownEventException for the
	 * VSDM domain.
	 */
	public static final VsdmEvent fromCode(final String code) {
		return Arrays.stream( VsdmEvent.values() )
				.filter( v -> v.code.equals( code ) )
				.findFirst().orElseThrow( UnknownEventException.unknownEvent( "VSDM", code ) );
	}

	VsdmEvent(final String code, EventType category, final EventSeverityType severity,
			final boolean logged, final boolean reported, final String[] fieldNames,
			final Marker... tags) {
		this.code = code;
		this.category = category;
		this.severity = severity;
		this.fieldNames = fieldNames;
		this.reported = reported;
		this.logged = logged;
		this.marker = CombinedMarkerFactory.createCobinedMarker( "FM", tags );
	}

	@Override
	public String getCode() { return code; }

	@Override
	public EventType getEventType() { return category; }

	@Override
	public EventSeverityType getSeverity() { return severity; }

	@Override
	public String[] getParameterNames() { return fieldNames; }

	@Override
	public boolean getShownToUser() { return reported; }

	@Override
	public boolean getRecorded() { return logged; }

	@Override
	public Marker getMarker() { return marker; }

}
