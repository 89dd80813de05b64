/*
 * Lists management events, each bound to its own code, OPERATION type, INFO severity and the MGM
 * marker; only the flags and parameter names vary. Admin changes, configuration export or import,
 * factory reset and remote sessions name the acting user. The mode-change events carry a single
 * Active parameter. Every code is distinct, so fromCode maps each known code to exactly one
 * constant, and the getters return values fixed at construction.
 */
package de.prinotor.dranovia.connector.events;

import static de.prinotor.dranovia.connector.events.UnknownEventException.unknownEvent;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.MGM;
import static de.prinotor.dranovia.spec.SpecDocument.gemSpec_Kon;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.annotation.Specification;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

@Specification(document = gemSpec_Kon, section = "Anhang F S.508")
public enum MgmEventType implements EventDefinition {
  /**
   * The first four constants are recorded but not shown to the user.
   */
  MGM_ADMINCHANGES("MGM/ADMINCHANGES", EventType.OPERATION,
      EventSeverityType.INFO, true, false,
      new String[] {"User", "RefID", "NewVal"}, MGM),
  MGM_CONFIG_EXIMPORT("MGM/CONFIG_EXIMPORT", EventType.OPERATION,
      EventSeverityType.INFO, true, false, new String[] {"User", "Mode"}, MGM),
      MGM_FACTORYSETTINGS("MGM/FACTORYSETTINGS", EventType.OPERATION,
          EventSeverityType.INFO, true, false, new String[] {"User"}, MGM),
      MGM_REMOTE_SESSION("MGM/REMOTE_SESSION", EventType.OPERATION,
          EventSeverityType.INFO, true, false,
          new String[] {"InitUser", "RemoteID", "Mode"}, MGM),

  /**
   * From here on each constant carries a single Active parameter, and all but MGM_TI_ACCESS are
   * both recorded and shown.
   */
  MGM_LU_ONLINE("MGM/LU_CHANGED/LU_ONLINE", EventType.OPERATION,
      EventSeverityType.INFO, true, true, new String[] {"Active"}, MGM), MGM_LU_SAK(
          "MGM/LU_CHANGED/LU_SAK", EventType.OPERATION, EventSeverityType.INFO,
          true, true, new String[] {"Active"}, MGM),

          MGM_STANDALONE("MGM/STANDALONE_CHANGED", EventType.OPERATION,
              EventSeverityType.INFO, true, true, new String[] {"Active"}, MGM),

              MGM_SEPERATION("MGM/LOGICAL_SEP_CHANGED", EventType.OPERATION,
                  EventSeverityType.INFO, true, true, new String[] {"Active"}, MGM),
                  /**
                   * Recorded but, unlike the other Active constants, not shown to the user.
                   */
                  MGM_TI_ACCESS("MGM/TI_ACCESS_GRANTED", EventType.OPERATION,
                      EventSeverityType.INFO, true, false, new String[] {"Active"}, MGM);

  private final String code;
  private final EventType eventType;
  private final EventSeverityType severity;
  private boolean isStateChange;
  private boolean isReportable;
  private Marker marker;
  private final String[] parameterNames;

  /**
   * Returns the single matching constant; an unknown or null code reaches the exception supplier
   * from unknownEvent with category MGM.
   */
  public static final MgmEventType fromCode(final String code) {
    return Arrays.stream(MgmEventType.values())
        .filter(event -> event.code.equals(code)).findFirst()
        .orElseThrow(unknownEvent("MGM", code));
  }

  /**
   * The argument order is recorded flag then shown flag, the reverse of the field order, so
   * swapping them would exchange what getRecorded and getShownToUser return.
   */
  private MgmEventType(final String code, final EventType eventType,
      final EventSeverityType severity, final boolean isReportable,
      final boolean isStateChange, final String[] params,
      final Marker... markers) {
    this.code = code;
    this.eventType = eventType;
    this.severity = severity;
    this.parameterNames = params;
    this.isStateChange = isStateChange;
    this.isReportable = isReportable;
    // Combines the OPERATION type name with the MGM label marker.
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
    // The array is returned as stored, not copied.
    return this.parameterNames;
  }

  @Override
  public boolean getShownToUser() {
    // Returns the fifth constructor argument, e.g. true for MGM_LU_ONLINE.
    return this.isStateChange;
  }

  @Override
  public boolean getRecorded() {
    // Returns the fourth constructor argument, true for every constant here.
    return this.isReportable;
  }

  @Override
  public Marker getMarker() {
    return marker;
  }
}
