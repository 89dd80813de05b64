/*
 * Maps certificate, revocation-list and card-expiry event codes to fixed event metadata, with one
 * constant per event variant. Each constant hands its code, event type, severity, recorded flag,
 * shown flag, parameter names and label markers to the shared constructor. The constructor stores
 * them and builds one combined logging marker; the getters only return these stored values.
 * fromCode scans the constants in declaration order, so a code used by several constants resolves
 * to the one declared first.
 */
package de.prinotor.dranovia.connector.events;

import static de.prinotor.dranovia.connector.events.UnknownEventException.unknownEvent;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.PKI;
import static de.prinotor.dranovia.connector.label.ConnectorLabel.STATE;
import static de.prinotor.dranovia.spec.SpecDocument.gemSpec_Kon;

import de.prinotor.commons.logging.slf4j.marker.CombinedMarkerFactory;
import de.prinotor.dranovia.annotation.Specification;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;

import java.util.Arrays;

import org.slf4j.Marker;

@Specification(document = gemSpec_Kon, section = "Anhang F S.505")
public enum CertEventType implements EventDefinition {
  /**
   * The fourth and fifth literal arguments are, in that order, the recorded flag and the
   * shown-to-user flag, matching the constructor's isReportable then isStateChange parameters.
   */
  CERT_TSL_IMPORT("CERT/TSL/IMPORT", EventType.OPERATION,
      EventSeverityType.ERROR, true, false, new String[] {"Fehlerbeschreibung"}, PKI), CERT_TSL_UPDATED(
          "CERT/TSL/UPDATED", EventType.OPERATION, EventSeverityType.INFO, true,
          false, new String[0], PKI), CERT_CRL_INVALID("CERT/CRL/INVALID",
              EventType.OPERATION, EventSeverityType.ERROR, true, false,
              new String[0], PKI), CERT_CRL_IMPORT("CERT/CRL/IMPORT", EventType.OPERATION,
                  EventSeverityType.ERROR, true, false, new String[] {"Fehlerbeschreibung"},
                  PKI), CERT_CRL_UPDATED("CERT/CRL/UPDATED", EventType.OPERATION,
                      EventSeverityType.ERROR, true, false, new String[0], PKI),

                      /**
                       * Four constants share the code CERT/CARD/EXPIRATION and differ only in
                       * flags, parameters, markers and label suffix; fromCode returns this one for
                       * that code because it is declared first.
                       */
                      CERT_CON_CARD_EXPIRATION("CERT/CARD/EXPIRATION",
                          EventType.OPERATION, EventSeverityType.WARNING, true,
                          true, new String[] {"CARD_TYPE", "ICCSN", "Konnektor",
                          "ExpirationDate"}, PKI, STATE) {
        @Override
        public String getLabel() {
          return super.getLabel() + " (gSMC-K EXPIRED)";
        }
      },

      /**
       * Unlike the connector-card variant, this one is not recorded, has no STATE marker, and
       * names the card handle and holder instead of the connector.
       */
      CERT_CARD_EXPIRATION("CERT/CARD/EXPIRATION", EventType.OPERATION,
          EventSeverityType.WARNING, false, true, new String[] {"CARD_TYPE", "ICCSN",
          "CARD_HANDLE",
          "CardHolderName",
          "ExpirationDate"}, PKI) {
        @Override
        public String getLabel() {
          return super.getLabel() + " (CARD EXPIRED)";
        }
      },

      /**
       * The will-expire variants add DAYS_LEFT and use INFO rather than WARNING severity.
       */
      CERT_CON_CARD_WILL_EXPIRE("CERT/CARD/EXPIRATION", EventType.OPERATION,
          EventSeverityType.INFO, false, true, new String[] {"CARD_TYPE", "ICCSN",
          "Konnektor",
          "ExpirationDate", "DAYS_LEFT"}, PKI, STATE) {
        @Override
        public String getLabel() {
          return super.getLabel() + " (gSMC-K WILL EXPIRE)";
        }
      },

      CERT_CARD_WILL_EXPIRE("CERT/CARD/EXPIRATION", EventType.OPERATION,
          EventSeverityType.INFO, false, true, new String[] {"CARD_TYPE", "ICCSN",
          "CARD_HANDLE",
          "CardHolderName",
          "ExpirationDate", "DAYS_LEFT"}, PKI) {
        @Override
        public String getLabel() {
          return super.getLabel() + " (CARD WILL EXPIRE)";
        }
      },

      CERT_BNETZA_VL_UPDATED("CERT/BNETZA_VL/UPDATED", EventType.OPERATION,
          EventSeverityType.INFO, true, false, new String[0], PKI),

      CERT_BNETZA_VL_IMPORT("CERT/TSL/IMPORT", EventType.OPERATION,
          EventSeverityType.ERROR, true, false, new String[] {"Fehlerbeschreibung"}, PKI);


  private final String code;
  private final EventType eventType;
  private final EventSeverityType severity;
  private boolean isStateChange;
  private boolean isReportable;
  private Marker marker;
  /**
   * Kept exactly as passed in and returned without copying by getParameterNames.
   */
  private final String[] parameterNames;

  /**
   * A null code matches nothing because equals on a stored non-null code returns false; it then
   * reaches the unknownEvent supplier with category PKI, as any unmatched code does.
   */
  public static final CertEventType fromCode(final String code) {
    return Arrays.stream(CertEventType.values())
        .filter(event -> event.code.equals(code)).findFirst()
        .orElseThrow(unknownEvent("PKI", code));
  }

  private CertEventType(final String code, final EventType eventType,
      final EventSeverityType severity, final boolean isReportable,
      final boolean isStateChange, final String[] params,
      final Marker... markers) {
    this.code = code;
    this.eventType = eventType;
    this.severity = severity;
    this.parameterNames = params;
    this.isStateChange = isStateChange;
    this.isReportable = isReportable;
    // Built once per constant during enum initialisation from the event type name plus the label
    // markers, e.g. PKI and STATE for the connector-card constants.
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
    return this.parameterNames;
  }

  /**
   * Returns the fifth constructor argument, which is true for all four card-expiration constants.
   */
  @Override
  public boolean getShownToUser() {
    return this.isStateChange;
  }

  /**
   * Returns the fourth constructor argument, true for every constant except CERT_CARD_EXPIRATION
   * and the two will-expire constants.
   */
  @Override
  public boolean getRecorded() {
    return this.isReportable;
  }

  @Override
  public Marker getMarker() {
    return marker;
  }
}
