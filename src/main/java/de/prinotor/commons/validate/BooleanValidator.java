/*
 * Adds truth checks for plain booleans and for lazily evaluated Supplier expressions. Each
 * one-argument form supplies a fixed message and delegates. The supplier forms evaluate the
 * expression once and wrap a RuntimeException from it through the two-argument newThrowable
 * inherited from ExceptionFactory. They then hand the unboxed result to the boolean forms, which
 * throw newThrowable(message) on a mismatch.
 */
package de.prinotor.commons.validate;

import de.prinotor.commons.lang.annotation.NonNull;

import java.util.function.Supplier;

import lombok.SneakyThrows;

/**
 * Provides custom methods for boolean (truth-evaluated) interpretation.
 */
public interface BooleanValidator<T extends Throwable> extends ExceptionFactory<T> {

    /**
     * Ensures that the given expression is truthy (lazy-loaded). Otherwise an exception of this
     * validator will be thrown.
     *
     * @param expression The expression that will be interpreted.
     */
    default void isTrue(final @NonNull Supplier<Boolean> expression) {

        // Passing the supplier on, not its value, keeps evaluation lazy until the two-argument
        // form runs.
        isTrue(
                expression,
                "The given expression supplier supplies illegally false!"
        );
    }

    /**
     * Ensures that the given expression is truthy (lazy-loaded). Otherwise an exception of this
     * validator with a custom message will be thrown.
     *
     * @param expression The expression that will be interpreted.
     * @param exceptMsg  The message that should be included within the thrown exception.
     */
    @SneakyThrows
    default void isTrue(
            final @NonNull Supplier<Boolean> expression,
            final @NonNull String exceptMsg
    )
    {

        // Declared outside the try so the result is definitely assigned on the only path that
        // continues, since the catch always leaves by throwing.
        final Boolean evaluationResult;

        try {

            // The supplier is called exactly once here, so any side effects in it happen only at
            // validation time.
            evaluationResult = expression.get();

        } catch (final RuntimeException e) {

            // Any RuntimeException from the supplier becomes this validator's own exception type
            // with the original as cause; exceptMsg is not used for it.
            throw newThrowable(
                    "The given expression cannot be parsed!",
                    e
            );
        }

        // Unboxing passes the result to the primitive overload; for example, a supplier returning
        // false fails with exceptMsg.
        isTrue(
                evaluationResult.booleanValue(),
                exceptMsg
        );
    }

    /**
     * Ensures that the given expression is truthy. Otherwise an exception of this validator will
     * be thrown.
     *
     * @param expression The expression that will be interpreted.
     */
    default void isTrue(final boolean expression) {

        isTrue(
                expression,
                "The given expression is illegally false!"
        );
    }

    /**
     * Ensures that the given expression is truthy. Otherwise an exception of this validator with
     * a custom message will be thrown.
     *
     * @param expression The expression that will be interpreted.
     * @param exceptMsg  The message that should be included within the thrown exception.
     */
    @SneakyThrows
    default void isTrue(
            final boolean expression,
            final @NonNull String exceptMsg
    )
    {

        // Only false fails; true returns without effect.
        if (!expression) {

            throw newThrowable(
                    exceptMsg
            );
        }
    }

    /**
     * Ensures that the given expression is falsy (lazy-loaded). Otherwise an exception of this
     * validator will be thrown.
     *
     * @param expression The expression that will be interpreted.
     */
    default void isFalse(final @NonNull Supplier<Boolean> expression) {

        // Mirrors the isTrue delegation; the supplier is still unevaluated here.
        isFalse(
                expression,
                "The given expression supplier supplies illegally true!"
        );
    }

    /**
     * Ensures that the given expression is falsy (lazy-loaded). Otherwise an exception of this
     * validator with a custom message will be thrown.
     *
     * @param expression The expression that will be interpreted.
     * @param exceptMsg  The message that should be included within the thrown exception.
     */
    @SneakyThrows
    default void isFalse(
            final @NonNull Supplier<Boolean> expression,
            final @NonNull String exceptMsg
    )
    {

        final Boolean evaluationResult;

        try {

            // Same single evaluation and cause wrapping as the isTrue supplier form, with the test
            // inverted afterwards.
            evaluationResult = expression.get();

        } catch (final RuntimeException e) {

            throw newThrowable(
                    "The given expression cannot be parsed!",
                    e
            );
        }

        isFalse(
                evaluationResult.booleanValue(),
                exceptMsg
        );
    }

    /**
     * Ensures that the given expression is falsy. Otherwise an exception of this validator will
     * be thrown.
     *
     * @param expression The expression that will be interpreted.
     */
    default void isFalse(final boolean expression) {

        isFalse(
                expression,
                "The given expression is illegally true!"
        );
    }

    /**
     * Ensures that the given expression is falsy. Otherwise an exception of this validator with
     * a custom message will be thrown.
     *
     * @param expression The expression that will be interpreted.
     * @param exceptMsg  The message that should be included within the thrown exception.
     */
    @SneakyThrows
    default void isFalse(
            final boolean expression,
            final @NonNull String exceptMsg
    )
    {

        // Only true fails; for example, isFalse(list.isEmpty()) throws exceptMsg when the list is
        // empty.
        if (expression) {

            throw newThrowable(
                    exceptMsg
            );
        }
    }
}
