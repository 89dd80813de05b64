/*
 * Lists the card events, each with its topic, event type, severity, two flags, the names of its
 * required parameters and a logging marker, all exposed through EventDefinition. Constants are
 * fixed at class load, and fromTopic maps a topic back to its constant by scanning them. Parameter
 * name lists come from the nested CardFields arrays. The marker combines the event type name with
 * the ConnectorLabel markers given to each constant.
 */
package de.prinotor.dranovia.connector.events;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.annotation.Specification;
import de.prinotor.dranovia.connector.label.ConnectorLabel;
import de.prinotor.dranovia.spec.SpecDocument;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

/**
 * Enum utility class to manage and validate events. Contains required fileds and predefined event
 * types.
 */
@Specification(
    document = SpecDocument.gemSpec_Kon,
    section = "Anhang F S.503"
)
public enum CardEvent implements EventDefinition {

  // reported and recorded
  CARD_INSERTED(
      "CARD/INSERTED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      true,
      true,
      CardFields.insertedFields,
      ConnectorLabel.CARDS),
  /**
   * Reuses the inserted field list, so removal has the same nine parameters, InsertTime included,
   * and shares one array with CARD_INSERTED.
   */
  CARD_REMOVED(
      "CARD/REMOVED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      true,
      true,
      CardFields.insertedFields,
      ConnectorLabel.CARDS),
  /**
   * The first flag is logged and the second reported, so every PIN event has getRecorded false and
   * getShownToUser true.
   */
  CARD_PIN_VERIFY_STARTED(
      "CARD/PIN/VERIFY_STARTED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      false,
      true,
      CardFields.pinFields,
      ConnectorLabel.CARDS),
  /**
   * Each FINISHED event takes pinResultFields, which is the STARTED list plus Result.
   */
  CARD_PIN_VERIFY_FINISHED(
      "CARD/PIN/VERIFY_FINISHED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      false,
      true,
      CardFields.pinResultFields,
      ConnectorLabel.CARDS),
  CARD_PIN_CHANGE_STARTED(
      "CARD/PIN/CHANGE_STARTED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      false,
      true,
      CardFields.pinFields,
      ConnectorLabel.CARDS),
  CARD_PIN_CHANGE_FINISHED(
      "CARD/PIN/CHANGE_FINISHED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      false,
      true,
      CardFields.pinResultFields,
      ConnectorLabel.CARDS),
  CARD_PIN_ENABLE_STARTED(
      "CARD/PIN/ENABLE_STARTED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      false,
      true,
      CardFields.pinFields,
      ConnectorLabel.CARDS),
  CARD_PIN_ENABLE_FINISHED(
      "CARD/PIN/ENABLE_FINISHED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      false,
      true,
      CardFields.pinResultFields,
      ConnectorLabel.CARDS),
  CARD_PIN_DISABLE_STARTED(
      "CARD/PIN/DISABLE_STARTED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      false,
      true,
      CardFields.pinFields,
      ConnectorLabel.CARDS),
  CARD_PIN_DISABLE_FINISHED(
      "CARD/PIN/DISABLE_FINISHED",
      EventType.OPERATION,
      EventSeverityType.INFO,
      false,
      true,
      CardFields.pinResultFields,
      ConnectorLabel.CARDS),;

  /**
   * Unique per constant, so fromTopic finds exactly one match for a known topic.
   */
  private final String topic;
  private final EventType eventType;
  private final EventSeverityType severity;

  /**
   * Backs getShownToUser.
   */
  private final boolean reported;
  /**
   * Backs getRecorded.
   */
  private final boolean logged;

  private final Marker marker;

  /**
   * getParameterNames returns this array itself, not a copy, so it is shared with every caller and
   * with the other constants that use the same list.
   */
  private final String[] fieldNames;

  /**
   * Pulls EventEnum with matching topic.
   *
   * @param topic to search for.
   * @return matching EventEnum
   */
  public static final CardEvent fromTopic(final String topic) {

    // Scans the constants in order. A null or unmatched topic ends in the exception supplied by
    // UnknownEventException.unknownEvent.
    return Arrays.stream(CardEvent.values())
        .filter(e -> e.topic.equals(topic))
        .findFirst()
        .orElseThrow(UnknownEventException.unknownEvent("CARD", topic));
  }

  /**
   * Parameters take logged before reported, the reverse of the field order, so the boolean columns
   * above read recorded, then shown.
   */
  private CardEvent(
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
    this.fieldNames = fieldNames;

    this.reported = reported;
    this.logged = logged;

    // The marker is built once per constant, combining the type name, here OPERATION, with the
    // given label markers.
    this.marker = CombinedMarkerFactory.createCobinedMarker(eventType.name(), markers);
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
    return fieldNames;
  }

  /**
   * Kept in a separate class so its arrays are initialized when the constant arguments first use
   * them; static fields of the enum itself would not yet be set while its constants are being
   * built.
   */
  private static class CardFields {

    /**
     * Code für Kartenhandle - Parameter CardHandle
     */
    private static final String cardHandleKey = "CardHandle";

    /**
     * Code für Kartentyp - Parameter CardType
     */
    private static final String cardTypeKey = "CardType";

    /** Card Version - Parameter CardVersion */
    private static final String cardVersionKey = "CardVersion";

    /**
     * ICCSN - Parameter ICCSN
     */
    private static final String iccsnKey = "ICCSN";

    /**
     * Terminal-ID, Parameter CtID
     */
    private static final String ctIdKey = "CtID";

    /** Slot ID - Parameter SlotID */
    private static final String slotIdKey = "SlotID";

    /** PinRef Event code - Parameter PinRef */
    private static final String pinRefKey = "PinRef";

    /** PinInputCtID Event code - Parameter PinInputCtID */
    private static final String pinInputCtIdKey = "PinInputCtID";

    /**
     * Nine names: six keyed constants, then InsertTime, CardHolderName and KVNR as literals.
     */
    static final String[] insertedFields = {
      cardHandleKey,
      cardTypeKey,
      cardVersionKey,
      iccsnKey,
      ctIdKey,
      slotIdKey,
      "InsertTime",
      "CardHolderName",
      "KVNR"
    };

    static final String[] pinFields = {
      cardHandleKey, cardTypeKey, iccsnKey, ctIdKey, slotIdKey, pinRefKey, pinInputCtIdKey
    };

    /**
     * Same seven names in the same order as pinFields, with Result appended as the eighth.
     */
    static final String[] pinResultFields = {
      cardHandleKey,
      cardTypeKey,
      iccsnKey,
      ctIdKey,
      slotIdKey,
      pinRefKey,
      pinInputCtIdKey,
      "Result"
    };
  }
}
