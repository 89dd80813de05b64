/*
 * Wraps a string of exactly nine digits, checked once in the constructor against PATTERN and then
 * immutable. toString, hashCode and equals all work on that value, so two instances with the same
 * digits are equal.
 */
package de.prinotor.dranovia.commons;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;
import de.prinotor.commons.validate.Validator2;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class NineDigitCode implements Serializable {
  private static final long serialVersionUID = 4467040441433051262L;
  public static final int LENGTH = 9;
  public static final Pattern PATTERN = Pattern.compile("^\\d{" + LENGTH
      + "}$");

  private final String value;

  public String getValue() {
    return this.value;
  }

  /**
   * The field is assigned from the validator's result, so no unchecked value is stored.
   */
  public NineDigitCode(@NonNull final String value) {
    this.value =
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.matchesPattern(value, PATTERN);
  }

  @Override
  public @NonNull String toString() {
    return getValue();
  }

  @Override
  public int hashCode() {
    return getValue().hashCode();
  }

  @Override
  public boolean equals(@Nullable final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final NineDigitCode other = (NineDigitCode) obj;
    if (!getValue().equals(other.getValue())) {
      return false;
    }
    return true;
  }

}
