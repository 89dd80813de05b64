package de.prinotor.dranovia.connector.events;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.connector.label.ConnectorLabel;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

/**
 * Enum utility class to manage and validate events. Contains required fields and predefined event
 * types.
 */
public enum EpaEvent implements EventDefinition {

  // FM_EPA Codes:
  FM_EPA_POLICY_LEI(
      "FM_EPA/POLICY_LEI",
      EventType.OPERATION,
      EventSeverityType.INFO,
      true,
      true,
      EpaFields.policyFields,
      ConnectorLabel.EPA),
  /**
   * Both flags are true, so the event is recorded and shown to the user. The fourth argument is
   * logged and the fifth is reported.
   */
  FM_EPA_ACTIVATE_ACCOUNT_START(
      "FM_EPA/ACTIVATE_ACCOUNT/START",
      EventType.OPERATION,
      EventSeverityType.INFO,
      true,
      true,
      EpaFields.activateFields,
      ConnectorLabel.EPA),;

  private final String topic;
  private final EventType eventType;
  private final EventSeverityType severity;

  private final boolean reported;
  private final boolean logged;

  private final String[] fieldNames;

  private final Marker marker;

  private EpaEvent(
      String topic,
      EventType eventType,
      EventSeverityType severity,
      boolean logged,
      boolean reported,
      String[] fieldNames,
      Marker... markers) {

    this.topic = topic;
    this.eventType = eventType;
    this.severity = severity;
    this.reported = reported;
    this.logged = logged;
    this.fieldNames = fieldNames;

    this.marker = CombinedMarkerFactory.createCobinedMarker(eventType.name(), markers);
  }

  /**
   * Pulls EventEnum with matching topic.
   *
   * @param topic to search for.
   * @return matching EventEnum
   */
  public static final EpaEvent fromTopic(final String topic) {

    // A null or unknown topic ends in the exception from UnknownEventException.unknownEvent.
    // Topics here are unique, so the first match is the only one.
    return Arrays.stream(EpaEvent.values())
        .filter(e -> e.topic.equals(topic))
        .findFirst()
        .orElseThrow(UnknownEventException.unknownEvent("EPA", topic));
  }

  @Override
  public String getCode() {
    return topic;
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
  public boolean getShownToUser() {
    return reported;
  }

  @Override
  public boolean getRecorded() {
    return logged;
  }

  @Override
  public Marker getMarker() {
    return marker;
  }

  @Override
  public String[] getParameterNames() {
    // Returns the shared array, so writing into it affects every caller.
    return fieldNames;
  }

  /**
   * Kept in a nested class because enum constant arguments cannot refer to the enum's own static
   * fields.
   */
  private static class EpaFields {

    static final String[] policyFields = {"TelematikID", "RecordID", "ValidTo"};

    static final String[] activateFields = {"Context", "EhcHandle", "RecordIdentifier"};
  }
}
