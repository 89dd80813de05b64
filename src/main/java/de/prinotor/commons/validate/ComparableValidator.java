/*
 * Adds ordering checks built on Comparable.compareTo: inclusive and exclusive range tests, plus an
 * atLeast lower-bound test. The range tests null-check their inputs and throw this validator's
 * exception type. They compare twice, once against each bound, and return the original comparable
 * so the call can wrap an argument inline.
 */
package de.prinotor.commons.validate;

import de.prinotor.commons.lang.annotation.NonNull;

import lombok.SneakyThrows;

/**
 * Provides comparability-specific validation methods.
 */
public interface ComparableValidator<T extends Throwable> extends Validator<T> {

    /**
     * With this default method the given value is all-inclusively checked to be in range of the
     * provided range borders. If the given value is out of range, a new exception of this
     * validator is thrown.
     *
     * @param comparable The value to be validated.
     * @param from       The range from bound (inclusive lower bound).
     * @param to         The range to bound (inclusive upper bound).
     * @param exceptMsg  The message to be included with the exception.
     * @param <C>        The inner (generic) type of the validated value.
     * @return The validated value.
     */
    @SneakyThrows
    default <C> @NonNull Comparable<C> inRange(
            final @NonNull Comparable<C> comparable,
            final @NonNull C from,
            final @NonNull C to,
            final @NonNull String exceptMsg
    )
    {

        notNull(
                from,
                "The given collection is illegaly null!"
        );

        // Nulls are checked before any compareTo, so a null value or bound yields this validator's
        // exception, not a NullPointerException.
        notNull(
                comparable,
                String.format(
                        "The given value [%s] is illegaly null!",
                        comparable
                )
        );

        notNull(
                from,
                String.format(
                        "The given from border [%s] is illegaly null!",
                        from
                )
        );

        notNull(
                to,
                String.format(
                        "The given to border [%s] is illegaly null!",
                        to
                )
        );

        // Inclusive bounds: with from 1 and to 10, values 1 through 10 pass; 0 fails here and 11
        // fails on the next test.
        if (comparable.compareTo(from) < 0) {

            throw newThrowable(exceptMsg);
        }

        // Nothing requires from to be at most to; with from 10 and to 1, every value fails one of
        // the two tests.
        if (comparable.compareTo(to) > 0) {

            throw newThrowable(exceptMsg);
        }

        return comparable;
    }

    /**
     * With this default method the given value is exclusively checked to be in range of the
     * provided range borders. If the given value is out of range, a new exception of this
     * validator is thrown.
     *
     * @param comparable The value to be validated.
     * @param from       The range from bound (exclusive lower bound).
     * @param to         The range to bound (exclusive upper bound).
     * @param exceptMsg  The message to be included with the exception.
     * @param <C>        The inner (generic) type of the validated value.
     * @return The validated value.
     */
    @SneakyThrows
    default <C> @NonNull Comparable<C> inRangeExclusive(
            final @NonNull Comparable<C> comparable,
            final @NonNull C from,
            final @NonNull C to,
            final @NonNull String exceptMsg
    )
    {

        notNull(
                from,
                "The given collection is illegaly null!"
        );

        notNull(
                comparable,
                String.format(
                        "The given value [%s] is illegaly null!",
                        comparable
                )
        );

        // Same guards as inRange, run before the stricter comparisons below.
        notNull(
                from,
                String.format(
                        "The given from border [%s] is illegaly null!",
                        from
                )
        );

        notNull(
                to,
                String.format(
                        "The given to border [%s] is illegaly null!",
                        to
                )
        );

        // Exclusive bounds: with from 1 and to 10, only 2 through 9 pass for integers, because
        // equality with a bound counts as out of range.
        if (comparable.compareTo(from) <= 0) {

            throw newThrowable(exceptMsg);
        }

        // With adjacent integer bounds such as 4 and 5, no integer can pass.
        if (comparable.compareTo(to) >= 0) {

            throw newThrowable(exceptMsg);
        }

        return comparable;
    }

    /**
     * Default method that ensures that the given value is greater or equal to the given bound.
     *
     * @param comparable The to be compared instance.
     * @param bound      The bound that performs as minimum.
     * @param <C>        The type of the comparability value that performs as minimum.
     * @return The given comparable.
     */
    default <C> Comparable<C> atLeast(
            final Comparable<C> comparable,
            final C bound
    )
    {

        // Passes the format string and both values on, so a failure reads, for example, "The
        // validated argument 4 is not greater or equal to 5!".
        return atLeast(
                comparable,
                bound,
                "The validated argument %s is not greater or equal to %s!",
                comparable,
                bound
        );
    }

    /**
     * Default method that ensures that the given value is greater or equal to the given bound.
     * Otherwise an IllegalArgumentException with the formatted message is thrown.
     *
     * @param comparable The to be compared instance.
     * @param bound      The bound that performs as minimum.
     * @param exceptMsg  The message format of the exception.
     * @param exceptArgs The formatting arguments of the message.
     * @param <C>        The type of the comparability value that performs as minimum.
     * @return The given comparable.
     */
    default <C> Comparable<C> atLeast(
            final Comparable<C> comparable,
            final C bound,
            final String exceptMsg,
            final Object... exceptArgs
    )
    {

        // There is no null guard here, so a null comparable fails at compareTo with a
        // NullPointerException.
        if (comparable.compareTo(bound) < 0) {

            // Unlike the range checks, this always throws IllegalArgumentException built with
            // String.format, whatever exception type the validator produces; the message is
            // formatted only on failure.
            throw new IllegalArgumentException(String.format(exceptMsg, exceptArgs));
        }

        return comparable;
    }
}
