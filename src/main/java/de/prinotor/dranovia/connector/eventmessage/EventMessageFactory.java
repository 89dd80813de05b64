/*
 * Builds a result of type T from an event Message: implementers supply build, and the default
 * methods feed it either an empty message or one filled with parameters.
 */
package de.prinotor.dranovia.connector.eventmessage;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.validate.Validator2;
import de.dranovia.ws.conn.eventservice.v7.Event.Message;
import de.dranovia.ws.conn.eventservice.v7.Event.Message.Parameter;

import java.util.List;

public interface EventMessageFactory<T> {

  @NonNull
  T build(@NonNull Message message);

  default @NonNull
  T buildDefault() {
    return build(new Message());
  }

  default @NonNull
  T buildWithParameters(@NonNull Parameter @NonNull... parameter) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(parameter);

    Message m = new Message();

    List<Parameter> list = m.getParameter();

    // Parameters are added in the given order; a null element is rejected by notNull, whose return
    // value is what gets added.
    for (Parameter p : parameter) {
      list.add(Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(p));
    }

    return build(m);
  }
}
