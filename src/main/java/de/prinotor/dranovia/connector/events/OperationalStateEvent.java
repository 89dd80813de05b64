/*
 * Lists the operational-state events the connector can raise. Each constant fixes its code, event
 * type, severity, flags, parameter names, an optional German description and its logging labels.
 * The constructor turns the description into a zero- or one-element array and builds one marker
 * from the event type name plus the labels. The getters expose these values through
 * EventDefinition. fromCode maps a code string back to its constant and throws
 * UnknownEventException with category STATE when none matches.
 */
package de.prinotor.dranovia.connector.events;

import static de.prinotor.dranovia.connector.label.ConnectorLabel.BOOTUP;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.CARDS;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.NET;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.PKI;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.STATE;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.TIME;
import static de.prinotor.dranovia.spec.SpecDocument.gemSpec_Kon;
import static de.dranovia.ws.conn.eventservice.v7.EventSeverityType.ERROR;
import static de.dranovia.ws.conn.eventservice.v7.EventSeverityType.FATAL;
import static de.dranovia.ws.conn.eventservice.v7.EventSeverityType.INFO;
import static de.dranovia.ws.conn.eventservice.v7.EventSeverityType.WARNING;
import static de.dranovia.ws.conn.eventservice.v7.EventType.OPERATION;
import static de.dranovia.ws.conn.eventservice.v7.EventType.SECURITY;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.annotation.Specification;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

/**
 * Constructor arguments are, in order: code, type, severity, recorded, shownToUser, parameter
 * names, description, then any number of labels. Here recorded comes before shownToUser, though
 * every constant passes true for both.
 */
@Specification(
        document = gemSpec_Kon,
        section = "Anhang F S.484")
public enum OperationalStateEvent implements EventDefinition {

	/**
	 * The only constant with an empty description and no parameters, so both its descriptions and
	 * its main parameter names are empty arrays.
	 */
	BOOTUP_COMPLETE("BOOTUP/BOOTUP_COMPLETE", OPERATION, INFO, true, true,
			new String[0], "", BOOTUP),

	/**
	 * Codes containing $CtId or similar are stored as templates, and fromCode matches the template
	 * text literally, not a code with the placeholder filled in. The trailing Bedeutung name pairs
	 * with the single description, so the main parameters here are Value and CtId.
	 */
	STATE_TERMINAL_SOFTWARE("OPERATIONAL_STATE/EC_CardTerminal_Software_Out_Of_Date($CtId)", OPERATION, INFO, true, true,
			new String[] { "Value", "CtId", "Bedeutung" }, "Software auf Kartenterminal($CtId) ist nicht aktuell", STATE, CARDS),

	STATE_CONNECTOR("OPERATIONAL_STATE/EC_Connector_Software_Out_Of_Date", OPERATION, INFO, true, true,
			new String[] { "Value", "Bedeutung" }, "I_KSRS_Download::list_Updates liefert mindestens eine UpdateInformation mit einer UpdateInformation/Firmware/FWVersion > aktuelle Version der Konnektorsoftware, deren UpdateInformation/Firmware/FWPriority =„Kritisch“", STATE),
	STATE_TIMESYNC("OPERATIONAL_STATE/EC_Time_Sync_Not_Successful", OPERATION, INFO, true, true,
			new String[] { "Value", "Bedeutung" }, "der letzte Synchronisationsversuch der Systemzeit war nicht erfolgreich.", STATE, TIME),
	STATE_TSL_UPDATE("OPERATIONAL_STATE/EC_TSL_Update_Not_Successful", OPERATION, INFO, true, true,
			new String[] { "Value", "LastUpdateTSL", "Timestamp", "Bedeutung" }, "das letzte Update der TSL war nicht erfolgreich.", STATE),
	STATE_TSL_EXPIRING("OPERATIONAL_STATE/EC_TSL_Expiring", SECURITY, INFO, true, true,
			new String[] { "Value", "NextUpdateTSL", "Bedeutung" }, "Systemzeit t mit t > NextUpdate-Element der TSL – 7 Tage und t <= NextUpdate-Element der TSL", STATE, PKI),
	STATE_TSL_ANCHOR_EXPIRING("OPERATIONAL_STATE/EC_TSL_Trust_Anchor_Expiring", SECURITY, INFO, true, true,
			new String[] { "Value", "NextUpdateTSL", "Bedeutung" }, "Gültigkeit des Vertrauensankers ist noch nicht abgelaufen, läuft aber innerhalb von 30 Tagen", STATE, PKI),

	/**
	 * Constants from here through STATE_TSL_OUTDATED use WARNING severity, placed between the INFO
	 * group above and the ERROR group below.
	 */
	STATE_LOG("OPERATIONAL_STATE/EC_LOG_OVERFLOW", OPERATION, WARNING, true, true,
			new String[] { "Value", "Bedeutung" }, "Wenn im Rahmen der Regeln für die rollierende Speicherung von Logging-Einträgen Einträge gelöscht werden, die nicht älter als LOG_DAYS bzw. FM_<fmName>_LOG_DAYS sind, tritt der Fehlerzustand ein. Der Fehlerzustand kann nur durch einen Administrator wieder zurückgesetzt werden.", STATE),
	STATE_CRL_EXPIRING("OPERATIONAL_STATE/EC_CRL_Expiring", SECURITY, WARNING, true, true,
			new String[] { "Value", "NextUpdateTSL", "Bedeutung" }, "Systemzeit t > NextUpdate der CRL – 3 Tage", STATE, PKI),
	STATE_TIMESYNC_PENDING("OPERATIONAL_STATE/EC_Time_Sync_Pending_Warning", SECURITY, WARNING, true, true,
			new String[] { "Value", "LastSyncSuccess", "Bedeutung" }, "MGM_LU_ONLINE=Enabled und keine erfolgreiche Synchronisation der Systemzeit seit d Tagen und d > NTP_WARN_PERIOD und d <= NTP_GRACE_PERIOD. Nach einer Korrektur oder Bestätigung der Systemzeit durch einen Administrator muss der Konnektor wie nach einer erfolgreichen Zeitsynchronisation verfahren, d.h., der Tagezähler wird auf 0 zurückgesetzt.", STATE, TIME),
	STATE_TSL_OUTDATED("OPERATIONAL_STATE/EC_TSL_Out_Of_Date_Within_Grace_Period", SECURITY, WARNING, true, true,
			new String[] { "Value", "NextUpdateTSL", "GracePeriodTSL", "Bedeutung" }, "Systemzeit t mit t > NextUpdate-Element der TSL und t <= NextUpdate-Element der TSL + CERT_TSL_DEFAULT_GRACE_PERIOD_DAYS und eine neue TSL ist nicht verfügbar", STATE, PKI),
	/**
	 * ERROR-severity group, running through STATE_NO_IP.
	 */
	STATE_TERMINAL_NOT_AVAILABLE("OPERATIONAL_STATE/EC_CardTerminal_Not_Available($CtId)", OPERATION, ERROR, true, true,
			new String[] { "Value", "CtId", "Bedeutung" }, "Bekanntes Kartenterminal($CtId) ist nicht verfügbar", STATE, CARDS),

	STATE_NO_VPN("OPERATIONAL_STATE/EC_No_VPN_TI_Connection", OPERATION, ERROR, true, true,
			new String[] { "Value", "Bedeutung" }, "kein sicherer Kanal (VPN) in die Telematikinfrastruktur aufgebaut. Der Wert 300 sec ist abgeleitet aus der maximalen Verbindungsaufbauzeit bei einem Standortausfall des VPN-Zugangsdienstes.", STATE, NET),
	STATE_NO_VPN_SIS("OPERATIONAL_STATE/EC_No_VPN_SIS_Connection", OPERATION, ERROR, true, true,
			new String[] { "Value", "Bedeutung" }, "kein sicherer Kanal (VPN) zu den Sicheren Internet Services aufgebaut. Der Wert 300 sec ist abgeleitet aus der maximalen Verbindungsaufbauzeit bei einem Standortausfall des VPN-Zugangsdienstes.", STATE, NET),
	STATE_NO_ONLINE("OPERATIONAL_STATE/EC_No_Online_Connection", OPERATION, ERROR, true, true,
			new String[] { "Value", "Bedeutung" }, "Konnektor kann Dienste im Transportnetz nicht erreichen", STATE, NET),
	/**
	 * Has two placeholders in its code, $Dienst and $Operation, matching its Dienst and Operation
	 * parameters. With one description, the main parameters are Value, Dienst and Operation.
	 */
	STATE_NO_FEATURE("OPERATIONAL_STATE/EC_FeatureOrTUC_Not_Available($Dienst/$Operation)", OPERATION, ERROR, true, true,
			new String[] { "Value", "Dienst", "Operation", "Bedeutung" }, "Dienst $Dienst oder Operation $Operation nicht verfügbar", STATE),
	STATE_NO_IP("OPERATIONAL_STATE/EC_IP_Adresses_Not_Available", SECURITY, ERROR, true, true,
			new String[] { "Value", "Bedeutung" }, "Die IP-Adressen des Netzkonnektors sind nicht oder falsch gesetzt.", STATE, NET),
	/**
	 * FATAL-severity group, running through STATE_TSL_LONG_TIME_OUTDATED. STATE_SECURE_LOG is the
	 * one FATAL entry typed OPERATION rather than SECURITY.
	 */
	STATE_CRL_OUTDATED("OPERATIONAL_STATE/EC_CRL_Out_Of_Date", SECURITY, FATAL, true, true,
			new String[] { "Value", "NextUpdateCRL", "Bedeutung" }, "Systemzeit t > Next Update der CRL", STATE, PKI),
	STATE_FIREWALL("OPERATIONAL_STATE/EC_Firewall_Not_Reliable", SECURITY, FATAL, true, true,
			new String[] { "Value", "Bedeutung" }, "Firewall-Regeln konnten nicht fehlerfrei generiert werden oder beim Laden der FirewallRegeln ist ein Fehler aufgetreten.", STATE, NET),
	STATE_RANDOM("OPERATIONAL_STATE/EC_Random_Generator_Not_Reliable", SECURITY, FATAL, true, true,
			new String[] { "Value", "Bedeutung" }, "Der Zufallszahlengenerator kann die Anforderungen an die zu erzeugende Entropie nicht erfüllen.", STATE, PKI),
	STATE_SECURE_KEYSTORE("OPERATIONAL_STATE/EC_Secure_KeyStore_Not_Available", SECURITY, FATAL, true, true,
			new String[] { "Value", "Bedeutung" }, "Sicherer Zertifikats- und Schlüsselspeicher des Konnektors (gSMC-K oder Truststore) nicht verfügbar", STATE, PKI),
	STATE_SECURE_LOG("OPERATIONAL_STATE/EC_Security_Log_Not_Writable", OPERATION, FATAL, true, true,
			new String[] { "Value", "Bedeutung" }, "Das Sicherheitslog kann nicht geschrieben werden.", STATE, PKI),
	STATE_INTEGRITY("OPERATIONAL_STATE/EC_Software_Integrity_Check_Failed", SECURITY, FATAL, true, true,
			new String[] { "Value", "Bedeutung" }, "Eine oder mehrere konnektorinterne Integritätsprüfungen der aktiven Konnektorbestandteile sind fehlgeschlagen.", STATE, PKI),
	STATE_TIMESYNC_DIFFERENCE("OPERATIONAL_STATE/EC_Time_Difference_Intolerable", SECURITY, FATAL, true, true,
			new String[] { "Value", "NtpTimedifference", "NtpMaxAllowedTimedifference", "Bedeutung" }, "Abweichung zwischen der lokalen Zeit und der per NTP empfangenen Zeit bei der Zeitsynchronisation größer als NTP_MAX_TIMEDIFFERENCE. Nach einer Korrektur oder Bestätigung der Systemzeit durch einen Administrator muss der Konnektor den Fehlerzustand zurücksetzen.", STATE, TIME),
	STATE_TIMESYNC_PENDING_CRITICAL("OPERATIONAL_STATE/EC_Time_Sync_Pending_Critical", SECURITY, FATAL, true, true,
			new String[] { "Value", "LastSyncSuccess", "NtpGracePeriod", "Bedeutung" }, "MGM_LU_ONLINE=Enabled und keine erfolgreiche Synchronisation der Systemzeit seit d Tagen und d > NTP_GRACE_PERIOD Nach einer Korrektur oder Bestätigung der Systemzeit durch einen Administrator muss der Konnektor wie nach einer erfolgreichen Zeitsynchronisation verfahren, d.h., der Tagezähler wird auf 0 zurückgesetzt.", STATE, TIME),
	/**
	 * Has five parameters, the most of any constant here. With one description, its main
	 * parameters are the first four.
	 */
	STATE_TSL_ANCHOR_EXPIRING_OUTDATED("OPERATIONAL_STATE/EC_TSL_Trust_Anchor_Out_Of_Date", SECURITY, FATAL, true, true,
			new String[] { "Value", "ExpiringDateTrustAnchor", "NextUpdateTSL", "GracePeriodTSL", "Bedeutung" }, "Gültigkeit des Vertrauensankers ist abgelaufen", STATE, PKI),
	STATE_TSL_LONG_TIME_OUTDATED("OPERATIONAL_STATE/EC_TSL_Out_Of_Date_Beyond_Grace_Period", SECURITY, FATAL, true, true,
			new String[] { "Value", "NextUpdateTSL", "GracePeriodTSL", "Bedeutung" }, "Systemzeit t mit t > NextUpdate-Element der TSL + CERT_TSL_DEFAULT_GRACE_PERIOD_DAYS und eine neue TSL ist nicht verfügbar", STATE, PKI),

	/**
	 * Placed after the FATAL group although its severity is WARNING. Its last parameter is Meldung
	 * rather than Bedeutung, and getMainParameterNames still drops it because only position
	 * counts.
	 */
	STATE_CRYPTOPERATION("OPERATIONAL_STATE/EC_CRYPTOPERATION_ALARM", SECURITY, WARNING, true, true,
			new String[] { "Value", "Operation", "Meldung" }, "Gemäß TIP1-A_4597 wurde ein potentieller Missbrauch einer Kryptooperation erkannt. Nur der Administrator kann die Alarmmeldung zurücksetzen.", STATE, PKI),

	/**
	 * Catch-all for other error states. fromCode returns it only for its exact code string, never
	 * as a fallback for unknown codes.
	 */
	STATE_OTHER("OPERATIONAL_STATE/EC_OTHER_ERROR_STATE", OPERATION, WARNING, true, true,
			new String[] { "Value", "Bedeutung" }, "Herstellerspezifische Fehlerzustände, die per $no (von 1 aufsteigend nummeriert) identifiziert werden. $Type, $Severity und $ParameterList legt der Hersteller nach Bedarf fest.", STATE);
	

	/**
	 * Serves as the lookup key in fromCode. All codes in this enum are distinct, so at most one
	 * constant can match.
	 */
	private final String code;
	private final EventType eventType;
	private final EventSeverityType severity;
	private boolean shownToUser;
	private boolean recorded;
	/**
	 * Built once per constant in the constructor from the event type name and the label markers,
	 * and returned unchanged by getMarker.
	 */
	private Marker marker;
	/**
	 * getParameterNames returns this same array rather than a copy, so callers must not modify it.
	 * Every constant lists Value first except BOOTUP_COMPLETE, which has no parameters.
	 */
	private final String[] parameterNames;
	/**
	 * Holds zero or one element; its length is how many trailing names getMainParameterNames
	 * removes.
	 */
	private final String[] descriptions;

	/**
	 * Scans values() in declaration order and returns the first constant whose code equals the
	 * argument. A null or unlisted code matches nothing, so the supplier's UnknownEventException
	 * with category STATE is thrown.
	 */
	public final static OperationalStateEvent fromCode(final String code) {
		return Arrays.stream(values())
				.filter(e -> e.code.equals(code))
				.findFirst()
				.orElseThrow(UnknownEventException.unknownEvent("STATE", code));
	}

	OperationalStateEvent(final String code, final EventType eventType, final EventSeverityType severity, boolean recorded,
			boolean shownToUser, final String[] parameterNames, final String description, final Marker ... markers) {
		this.code = code;
		this.eventType = eventType;
		this.severity = severity;
		this.parameterNames = parameterNames;
		// A null or empty description yields an empty array, so that constant reports no
		// descriptions and keeps all its parameter names as main parameters.
		this.descriptions = description == null || description.isEmpty() ? new String[0] : new String[] { description };
		this.shownToUser = shownToUser;
		this.recorded = recorded;
		// eventType must be non-null because its name() is called here. With no labels, the
		// varargs array is empty rather than null.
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

	/**
	 * Overrides the interface default, which returns an empty array, so the description count
	 * drives getMainParameterNames.
	 */
	@Override
	public String[] getDescriptions() {
		return descriptions;
	};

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
