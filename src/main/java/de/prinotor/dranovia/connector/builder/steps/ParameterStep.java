/*
 * Builder step that collects message parameters. parameter may be called any number of times, each
 * call returning the step for the next one, and done closes the list and yields step T.
 */
package de.prinotor.dranovia.connector.builder.steps;

import de.prinotor.commons.lang.annotation.NonNull;
import de.dranovia.ws.conn.eventservice.v7.Event.Message.Parameter;

/**
 * Event builder step that appends message parameters one at a time until done.
 *
 * @param <T> the step after the parameters
 */
public interface ParameterStep<T> {

  @NonNull
  ParameterStep<T> parameter(@NonNull Parameter parameter);

  @NonNull
  T done();
}
