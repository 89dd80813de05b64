/*
 * Builder step that takes the event severity and returns the next step T.
 */
package de.prinotor.dranovia.connector.eventmessage;

import de.prinotor.commons.lang.annotation.NonNull;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;

/**
 * Event builder step that sets the severity.
 *
 * @param <T> the next step
 */
public interface SeverityStep<T> {

  @NonNull
  T severity(@NonNull EventSeverityType severity);
}
