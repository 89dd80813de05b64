/*
 * Builder step for an event's message. It returns the next step T either from a whole Message or
 * after driving ParameterStep through a list of parameters.
 */
package de.prinotor.dranovia.connector.builder.steps;

import de.prinotor.commons.lang.annotation.NonNull;
import de.dranovia.ws.conn.eventservice.v7.Event.Message;
import de.dranovia.ws.conn.eventservice.v7.Event.Message.Parameter;

/**
 * Event builder step that sets the message: as a whole, or by its parameters.
 *
 * @param <T> the step after the message
 */
public interface MessageStep<T> extends ParameterStep<T> {

  @NonNull
  T message(@NonNull Message message);

  /**
   * Appends the given parameters in order and closes the parameter list.
   */
  default @NonNull T parameters(@NonNull Parameter @NonNull... parameters) {
    // Each parameter call may return a different step, so the loop keeps the latest one. An empty
    // array reaches done at once, the same as noParameters.
    ParameterStep<T> step = this;
    for (Parameter parameter : parameters) {
      step = step.parameter(parameter);
    }
    return step.done();
  }

  default @NonNull T noParameters() {
    return done();
  }
}
