/*
 * A static shortcut to the shared Validator2.ILLEGAL_ARGUMENT_VALIDATOR, for callers that want a
 * one-call null check without naming the validator instance.
 */
package de.prinotor.commons.util.validation;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;
import de.prinotor.commons.lang.annotation.UtilityClass;
import de.prinotor.commons.validate.Validator2;

/**
 * Static argument checks; they throw IllegalArgumentExceptions as
 * {@link Validator2#ILLEGAL_ARGUMENT_VALIDATOR} does.
 */
@UtilityClass
public enum ArgumentValidator {
    ;

    /**
     * @param validated the argument
     * @param exceptMsg the message of the exception
     * @param <S>       the type of the argument
     * @return the argument
     * @throws IllegalArgumentException if the argument is null
     */
    public static <S> @NonNull S notNull(final @Nullable S validated, final String exceptMsg) {
        // Returns the argument itself, so a check and an assignment fit in one expression, such as
        // this.x = notNull(x, "x").
        return Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(validated, exceptMsg);
    }
}
