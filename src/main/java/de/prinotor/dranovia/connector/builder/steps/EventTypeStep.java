/*
 * Builder step that takes the event type and returns the next step T, so the steps are chained in
 * a fixed order.
 */
package de.prinotor.dranovia.connector.builder.steps;

import de.prinotor.commons.lang.annotation.NonNull;
import de.dranovia.ws.conn.eventservice.v7.EventType;

/**
 * Event builder step that sets the event type.
 *
 * @param <T> the next step
 */
public interface EventTypeStep<T> {

  @NonNull
  T eventType(@NonNull EventType eventType);
}
