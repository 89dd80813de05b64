/*
 * Replaces $key placeholders in a template with parameter values, in array order, and hands the
 * final text to resolve.
 */
package de.prinotor.dranovia.connector.eventmessage;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.validate.Validator;
import de.dranovia.ws.conn.eventservice.v7.Event.Message.Parameter;

import java.util.regex.Matcher;

public interface TemplateSubstituter<T> {

  @NonNull
  T resolve(@NonNull String message);

  default @NonNull
  T substitute(@NonNull String template, @NonNull Parameter @NonNull... params) {
    Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(template);
    Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(params);

    String message = template;

    for (Parameter p : params) {
      // values are inserted literally, not as regex replacement patterns
      String value = p.getValue() == null ? null : Matcher.quoteReplacement(p.getValue());
      // The key follows a literal dollar sign with no end boundary, so with keys Card then
      // CardHandle, $CardHandle becomes Card's value followed by Handle.
      message = message.replaceAll("\\$" + p.getKey(), value);
    }

    return resolve(message);
  }
}
