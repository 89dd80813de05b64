package de.prinotor.commons.validate;

import de.prinotor.commons.lang.annotation.NonNull;

/**
 * Validator that can also create its throwables with a cause.
 */
public interface ExceptionFactory<T extends Throwable> extends Validator<T> {

    /**
     * Creates a tailored throwable of the current exception context. Uses the given exception
     * message and a provided cause.
     *
     * @param message The message that should be bound to the throwable.
     * @param cause   The cause which led to the throwable.
     * @return A tailored throwable.
     */
    @NonNull
    T newThrowable(
            final @NonNull String message,
            final Throwable cause
    );
}
