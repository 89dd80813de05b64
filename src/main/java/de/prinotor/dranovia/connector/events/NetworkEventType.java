/*
 * Defines network events for interface address changes, DHCP server and client state, VPN tunnel
 * status and configuration, and the NTP critical state. Each carries its code, event type,
 * severity, recorded and shown flags, parameter names and the NET marker. Every constant uses
 * OPERATION and is recorded, so only severity, the shown flag and the parameters vary. The codes
 * are distinct, so fromCode's first-match scan finds exactly one constant per known code.
 */
package de.prinotor.dranovia.connector.events;

import static de.prinotor.dranovia.connector.events.UnknownEventException.unknownEvent;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.NET;
import static de.prinotor.dranovia.spec.SpecDocument.gemSpec_Kon;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.annotation.Specification;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

@Specification(document = gemSpec_Kon, section = "Anhang F S.506")
public enum NetworkEventType implements EventDefinition {
  /**
   * Address changes are recorded but not shown and report the new address as IP; the LAN one is
   * WARNING, the WAN one INFO.
   */
  NETWORK_LAN_IP("ANLW/LAN/IP_CHANGED", EventType.OPERATION,
      EventSeverityType.WARNING, true, false, new String[] {"IP"}, NET), NETWORK_WAN_IP(
          "ANLW/WAN/IP_CHANGED", EventType.OPERATION, EventSeverityType.INFO,
          true, false, new String[] {"IP"}, NET),

          /**
           * The DHCP constants are recorded and shown; the state changes report STATE and the
           * renewals report IP_ADDRESS.
           */
          DHCP_SERVER("DHCP/SERVER/STATECHANGED", EventType.OPERATION,
              EventSeverityType.INFO, true, true, new String[] {"STATE"}, NET),

              DHCP_LAN_RENEW("DHCP/LAN_CLIENT/RENEW", EventType.OPERATION,
                  EventSeverityType.INFO, true, true, new String[] {"IP_ADDRESS"}, NET),

                  DHCP_WAN_RENEW("DHCP/WAN_CLIENT/RENEW", EventType.OPERATION,
                      EventSeverityType.INFO, true, true, new String[] {"IP_ADDRESS"}, NET),

                      DHCP_LAN_STATE("DHCP/LAN_CLIENT/STATECHANGED",
                          EventType.OPERATION, EventSeverityType.INFO, true,
                          true, new String[] {"STATE"}, NET),

                          DHCP_WAN_STATE("DHCP/WAN_CLIENT/STATECHANGED",
                              EventType.OPERATION, EventSeverityType.INFO, true,
                              true, new String[] {"STATE"}, NET),

                              /**
                               * Tunnel up and down events pass an empty parameter array and are
                               * shown to the user.
                               */
                              VPN_UP("NETWORK/VPN_TI/UP", EventType.OPERATION,
                                  EventSeverityType.INFO, true, true, new String[0], NET), VPN_DOWN(
                                      "NETWORK/VPN_TI/DOWN",
                                      EventType.OPERATION,
                                      EventSeverityType.INFO, true, true, new String[0], NET),

                                      /**
                                       * Configuration changes are recorded but, unlike the up and
                                       * down events, not shown.
                                       */
                                      VPN_CONFIG("NETWORK/VPN/CONFIG_CHANGED",
                                          EventType.OPERATION,
                                          EventSeverityType.INFO, true, false,
                                          new String[0], NET),

                                          VPN_SIS_UP("NETWORK/VPN_SIS/UP",
                                              EventType.OPERATION,
                                              EventSeverityType.INFO, true, true,
                                              new String[0], NET), VPN_SIS_DOWN(
                                                  "NETWORK/VPN_SIS/DOWN",
                                                  EventType.OPERATION,
                                                  EventSeverityType.INFO, true,
                                                  true, new String[0], NET),

                                                  /**
                                                   * The only FATAL event here and the only one with a
                                                   * MESSAGE parameter; it is not shown.
                                                   */
                                                  NTP_ERROR("NTP/ENTERCRITICALSTATE",
                                                      EventType.OPERATION,
                                                      EventSeverityType.FATAL,
                                                      true, false, new String[] {"MESSAGE"},
                                                      NET),

                                                  /**
                                                   * This semicolon ends the constant list after the
                                                   * trailing comma.
                                                   */
                                                  ;

  private final String code;
  private final EventType eventType;
  private final EventSeverityType severity;
  private boolean isStateChange;
  private boolean isReportable;
  private Marker marker;
  private final String[] parameterNames;

  /**
   * An unknown or null code matches no constant and reaches the exception supplier from
   * unknownEvent with category NET.
   */
  public static final NetworkEventType fromCode(final String code) {
    return Arrays.stream(NetworkEventType.values())
        .filter(event -> event.code.equals(code)).findFirst()
        .orElseThrow(unknownEvent("NET", code));
  }

  /**
   * Takes the recorded flag before the shown flag, matching the fourth and fifth literal arguments
   * above.
   */
  private NetworkEventType(final String code, final EventType eventType,
      final EventSeverityType severity, final boolean isReportable,
      final boolean isStateChange, final String[] params,
      final Marker... markers) {
    this.code = code;
    this.eventType = eventType;
    this.severity = severity;
    this.parameterNames = params;
    this.isStateChange = isStateChange;
    this.isReportable = isReportable;
    // Built once per constant from the OPERATION type name and the NET label marker.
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
    // Returns the stored array without copying, including the shared empty arrays of the VPN
    // constants.
    return this.parameterNames;
  }

  @Override
  public boolean getShownToUser() {
    // Returns the fifth constructor argument, e.g. true for VPN_UP and false for VPN_CONFIG.
    return this.isStateChange;
  }

  @Override
  public boolean getRecorded() {
    // Returns the fourth constructor argument, which is true for every constant here.
    return this.isReportable;
  }

  @Override
  public Marker getMarker() {
    return marker;
  }
}
