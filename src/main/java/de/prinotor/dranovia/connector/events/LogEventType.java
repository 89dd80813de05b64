/*
 * Defines log-related events, each with its code, event type, severity, recorded and shown flags,
 * parameter names and the LOG marker. Four constants share the code LOG/ERROR and differ only in
 * event type, severity and the suffix their getLabel adds. fromCode returns the first match in
 * declaration order, so that code always yields SECURITY_LOG_ERROR.
 */
package de.prinotor.dranovia.connector.events;

import static de.prinotor.dranovia.connector.events.UnknownEventException.unknownEvent;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.LOG;
import static de.prinotor.dranovia.spec.SpecDocument.gemSpec_Kon;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.annotation.Specification;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

@Specification(document = gemSpec_Kon, section = "Anhang F S.506")
public enum LogEventType implements EventDefinition {
  /**
   * The only LOG/ERROR variant with SECURITY type and ERROR severity; the other three are
   * OPERATION and FATAL.
   */
  SECURITY_LOG_ERROR("LOG/ERROR", EventType.SECURITY, EventSeverityType.ERROR,
      false, false, new String[] {"Error"}, LOG) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (SECURITY)";
    }
  },
  SYSTEM_LOG_ERROR("LOG/ERROR", EventType.OPERATION, EventSeverityType.FATAL,
      false, false, new String[] {"Error"}, LOG) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (SYSTEM)";
    }
  },
  FM_LOG_ERROR("LOG/ERROR", EventType.OPERATION, EventSeverityType.FATAL,
      false, false, new String[] {"Error"}, LOG) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (FM)";
    }
  },
  PERF_LOG_ERROR("LOG/ERROR", EventType.OPERATION, EventSeverityType.FATAL,
      false, false, new String[] {"Error"}, LOG) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (PERF)";
    }
  },
  /**
   * The only recorded constant here; no constant in this enum is shown to the user.
   */
  LOG_CRYPTO_OP("LOG/CRYPTO_OP", EventType.SECURITY, EventSeverityType.INFO,
      true, false,
      new String[] {"Operation", "Karte", "CARD_HANDLE", "CardHolderName"},
      LOG);

  private final String code;
  private final EventType eventType;
  private final EventSeverityType severity;
  private boolean isStateChange;
  private boolean isReportable;
  private Marker marker;
  private final String[] parameterNames;

  /**
   * Unmatched or null codes reach the exception supplier from unknownEvent with category LOG.
   */
  public static final LogEventType fromCode(final String code) {
    return Arrays.stream(LogEventType.values())
        .filter(event -> event.code.equals(code)).findFirst()
        .orElseThrow(unknownEvent("LOG", code));
  }

  /**
   * The recorded flag comes before the shown flag, the reverse of the field order.
   */
  private LogEventType(final String code, final EventType eventType,
      final EventSeverityType severity, final boolean isReportable,
      final boolean isStateChange, final String[] params,
      final Marker... markers) {
    this.code = code;
    this.eventType = eventType;
    this.severity = severity;
    this.parameterNames = params;
    this.isStateChange = isStateChange;
    this.isReportable = isReportable;
    // Combines the event type name, SECURITY or OPERATION here, with the LOG label marker.
    this.marker = CombinedMarkerFactory.createCobinedMarker(eventType.name(),
        markers);
  }

  @Override
  public String getCode() {
    return this.code;
  }

  @Override
  public EventType getEventType() {
    return this.eventType;
  }

  @Override
  public EventSeverityType getSeverity() {
    return this.severity;
  }

  @Override
  public String[] getParameterNames() {
    // The stored array itself is returned, so a caller's changes affect the constant for everyone.
    return this.parameterNames;
  }

  @Override
  public boolean getShownToUser() {
    // Returns the fifth constructor argument.
    return this.isStateChange;
  }

  @Override
  public boolean getRecorded() {
    // Returns the fourth constructor argument.
    return this.isReportable;
  }

  @Override
  public Marker getMarker() {
    return marker;
  }
}
