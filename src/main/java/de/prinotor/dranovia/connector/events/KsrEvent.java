/*
 * Lists the KSR update events with topic, event type, severity, two flags, parameter names and a
 * logging marker, exposed through EventDefinition. Several constants share a topic and differ in
 * parameters and in label. Each of these overrides getLabel to add a suffix such as (CONNECTOR) or
 * (TERMINAL). Because of that sharing, fromTopic reaches only the first constant of each shared
 * group.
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
    section = "Anhang F S.509"
)
public enum KsrEvent implements EventDefinition {
  // KSR Codes:
  /** Error Codes: Topics, Parameters + Labels */
  KSR_CONNECTOR_UPDATE_ERROR(
      "KSR/ERROR",
      EventType.SECURITY,
      EventSeverityType.ERROR,
      true,
      true,
      new String[] {"Target", "Name", "Error", "Bedeutung"},
      ConnectorLabel.KSR) {
    // Anonymous constant body: super.getLabel() is the label KsrEvent itself inherits, and the
    // suffix tells this KSR/ERROR variant apart from the three others.
    @Override
    public String getLabel() {
      return super.getLabel() + " (CONNECTOR)";
    }
  },
  /**
   * Same topic as the connector error but adds CTID as the third parameter, five names in all.
   */
  KSR_TEMRINAL_UPDATE_ERROR(
      "KSR/ERROR",
      EventType.SECURITY,
      EventSeverityType.ERROR,
      true,
      true,
      new String[] {"Target", "Name", "CTID", "Error", "Bedeutung"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (TERMINAL)";
    }
  },
  /**
   * Unlike the other error constants this one is typed OPERATION, so its marker carries OPERATION
   * rather than SECURITY.
   */
  KSR_DOWNLOAD_ERROR(
      "KSR/ERROR",
      EventType.OPERATION,
      EventSeverityType.ERROR,
      true,
      true,
      new String[] {"Error", "Bedeutung"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (DOWNLOAD)";
    }
  },
  /**
   * Same parameters as KSR_DOWNLOAD_ERROR; only the event type and the label suffix differ.
   */
  KSR_TLS_ERROR(
      "KSR/ERROR",
      EventType.SECURITY,
      EventSeverityType.ERROR,
      true,
      true,
      new String[] {"Error", "Bedeutung"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (TLS)";
    }
  },

  /** Update Codes: Topics, Parameters + Labels */
  KSR_CONNECTOR_UPDATE_START(
      "KSR/UPDATE/START",
      EventType.SECURITY,
      EventSeverityType.INFO,
      true,
      true,
      new String[] {"Target", "Name"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (CONNECTOR)";
    }
  },
  /**
   * The terminal variant replaces Name with CTID.
   */
  KSR_TEMRINAL_UPDATE_START(
      "KSR/UPDATE/START",
      EventType.SECURITY,
      EventSeverityType.INFO,
      true,
      true,
      new String[] {"Target", "CTID"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (TERMINAL)";
    }
  },
  KSR_CONNECTOR_UPDATE_SUCCESS(
      "KSR/UPDATE/SUCCESS",
      EventType.SECURITY,
      EventSeverityType.INFO,
      true,
      true,
      new String[] {"Target", "Name", "NewFirmwareversion", "ConfigurationChanged", "ManualInputNeeded"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (CONNECTOR)";
    }
  },
  /**
   * Terminal success lists CTID and, unlike the connector variant, has no ConfigurationChanged or
   * ManualInputNeeded.
   */
  KSR_TEMRINAL_UPDATE_SUCCESS(
      "KSR/UPDATE/SUCCESS",
      EventType.SECURITY,
      EventSeverityType.INFO,
      true,
      true,
      new String[] {"Target", "Name", "CTID", "NewFirmwareversion"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (TERMINAL)";
    }
  },
  KSR_CONNECTOR_UPDATE_END(
      "KSR/UPDATE/END",
      EventType.SECURITY,
      EventSeverityType.INFO,
      true,
      true,
      new String[] {"Target", "Name"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (CONNECTOR)";
    }
  },
  /**
   * END mirrors START: the connector variant carries Name, the terminal variant carries CTID.
   */
  KSR_TEMRINAL_UPDATE_END(
      "KSR/UPDATE/END",
      EventType.SECURITY,
      EventSeverityType.INFO,
      true,
      true,
      new String[] {"Target", "CTID"},
      ConnectorLabel.KSR) {
    @Override
    public String getLabel() {
      return super.getLabel() + " (TERMINAL)";
    }
  },
  
  /** Update available code: fields + label */
  KSR_UPDATES_AVAILABLE(
      "KSR/UPDATES_AVAILABLE",
      EventType.SECURITY,
      EventSeverityType.INFO,
      false,
      true,
      new String[] {"ManufacturerID", "ProductShortName", "ProductName", "FirmwareVersion"},
      ConnectorLabel.KSR);

  /**
   * Not unique here: four constants share KSR/ERROR, and two each share the three UPDATE topics.
   */
  private final String topic;
  private final EventType eventType;
  private final EventSeverityType severity;

  /**
   * Backs getShownToUser and is set from the second boolean argument.
   */
  private boolean reported;
  /**
   * Backs getRecorded and is set from the first boolean argument.
   */
  private boolean logged;

  private Marker marker;

  private final String[] fieldNames;

  /**
   * Pulls EventEnum with matching code.
   *
   * @param topic to search for.
   * @return matching EventEnum
   */
  public static final KsrEvent fromTopic(final String topic) {

    // Returns the first constant in declaration order. So "KSR/ERROR" always yields
    // KSR_CONNECTOR_UPDATE_ERROR, and each UPDATE topic yields its CONNECTOR constant. Reordering
    // the constants changes these results. A null or unknown topic ends in the exception from
    // UnknownEventException.unknownEvent.
    return Arrays.stream(KsrEvent.values())
        .filter(e -> e.topic.equals(topic))
        .findFirst()
        .orElseThrow(UnknownEventException.unknownEvent("KSR", topic));
  }

  /**
   * Booleans arrive as logged, then reported, so KSR_UPDATES_AVAILABLE with false, true is shown
   * to the user but getRecorded returns false.
   */
  private KsrEvent(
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

    // Built once per constant from the type name and the KSR label marker, so error constants get
    // SECURITY or OPERATION depending on their type.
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

  /**
   * Returns the constant's own array, not a copy; each constant here creates its own array.
   */
  @Override
  public String[] getParameterNames() {
    return fieldNames;
  }
}
