/*
 * Defines the root validation contract. An implementation supplies newThrowable(message), and the
 * default methods throw that throwable on failure or return the checked subject. Subinterfaces
 * build their checks on notNull, so every null failure in them takes the same newThrowable path.
 * Shared ready-made instances, created once as implicitly static interface fields and holding no
 * fields of their own, fix the exception type to NullPointerException, IllegalArgumentException or
 * IllegalStateException. The IllegalStateException instances are anonymous classes whose helpers
 * only create exceptions for the default checks to throw.
 */
package de.prinotor.commons.validate;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;

import java.util.function.Predicate;

import lombok.SneakyThrows;

/**
 * Validates provided subjects for custom use.
 */
@FunctionalInterface
public interface Validator<T extends Throwable> {

    /**
     * Provides a null pointer validator by default.
     */
    NullPointerValidator NULL_POINTER_VALIDATOR = new NullPointerValidator();

    /**
     * Provides an illegal argument validator by default.
     */
    IllegalArgumentValidator ILLEGAL_ARGUMENT_VALIDATOR = new IllegalArgumentValidator();

    /**
     * Provides a boolean validator by default and creates IllegalStateExceptions
     * on violations.
     */
    BooleanValidator<IllegalStateException> STATE_BOOLEAN_VALIDATOR = new BooleanValidator() {

        /**
         * Creates an IllegalStateException.
         *
         * @param message The message that should be bound to the exception.
         * @return The newly created exception.
         */
        public IllegalStateException createIllegalState(final String message) {

            // Inside the raw anonymous BooleanValidator every helper builds an
            // IllegalStateException; the helpers only create it, and the default checks do the
            // throwing.
            return new IllegalStateException(message);
        }

        /**
         * Creates an IllegalStateException.
         *
         * @param message The message that should be bound to the exception.
         * @param cause   The causing exception (optional).
         * @return The newly created exception.
         */
        public IllegalStateException createIllegalState(
                final @NonNull String message,
                final Throwable cause
        )
        {

            // Keeps the cause, so a RuntimeException from an isTrue or isFalse supplier stays in
            // the stack trace.
            return new IllegalStateException(
                    message,
                    cause
            );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Throwable newThrowable(
                final @NonNull String message,
                final Throwable cause
        )
        {

            // Being raw, this override may declare Throwable. It is needed because
            // BooleanValidator extends ExceptionFactory, and its supplier checks wrap failures
            // with a cause.
            return this.createIllegalState(
                    message,
                    cause
            );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Throwable newThrowable(final String message) {

            // Used by isTrue, isFalse and notNull for all failures without a cause.
            return this.createIllegalState(message);
        }
    };

    /**
     * Provides a JCE validator by default that creates IllegalStateExceptions on violations.
     */
    JceValidator STATE_JCE_VALIDATOR = new JceValidator() {

        /**
         * Creates an IllegalStateException.
         *
         * @param message The message that should be bound to the exception.
         * @return The newly created exception.
         */
        public IllegalStateException createIllegalState(final String message) {

            // The JCE instance repeats the boolean one, but because it is typed through
            // ExceptionFactory<IllegalStateException>, its newThrowable overrides must return
            // IllegalStateException exactly.
            return new IllegalStateException(message);
        }

        /**
         * Creates an IllegalStateException.
         *
         * @param message The message that should be bound to the exception.
         * @param cause   The causing exception (optional).
         * @return The newly created exception.
         */
        public IllegalStateException createIllegalState(
                final @NonNull String message,
                final Throwable cause
        )
        {

            return new IllegalStateException(
                    message,
                    cause
            );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IllegalStateException newThrowable(
                final @NonNull String message,
                final Throwable cause
        )
        {

            return this.createIllegalState(
                    message,
                    cause
            );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IllegalStateException newThrowable(final String message) {

            // requireUnlimitedJce uses this one-argument form for both of its failure paths.
            return this.createIllegalState(message);
        }
    };

    /**
     * Creates a tailored throwable of the current exception context with the given message.
     *
     * @param message The message that should be bound to the throwable.
     * @return A tailored throwable.
     */
    @NonNull
    T newThrowable(final @NonNull String message);

    /**
     * Nothing but syntactic sugar for
     * {@code this.notNull(validated, "The given subject is illegally null!")}.
     *
     * @param validated The validated subject.
     * @param <S>       The type of the subject.
     * @return The validated subject.
     */
    default <S> @NonNull S notNull(final @Nullable S validated) {

        // Delegates with a fixed message; the subinterfaces call the two-argument form instead
        // when they want their own text.
        return notNull(
                validated,
                "The given subject is illegally null!"
        );
    }

    /**
     * Ensures that the current subject does not match the given predicate.
     *
     * @param predicate The predicate that must not match to the subject.
     * @param matched   The matching subject.
     * @param exceptMsg The exception message.
     * @param <S>       The type of the subject.
     * @return The validated subject.
     */
    @SneakyThrows
    default <S> @NonNull S notMatching(
            final @NonNull Predicate<S> predicate,
            final S matched,
            final String exceptMsg
    )
    {

        // Throws when the predicate holds, the inverse of a match test; for example,
        // notMatching(String::isEmpty, "") fails. The predicate receives matched even if it is
        // null, so null handling is left to the predicate.
        if (predicate.test(matched)) {

            throw this.newThrowable(exceptMsg);
        }

        // Returns matched untouched when the predicate is false, including when matched is null.
        return matched;
    }

    /**
     * Calls the notMatching method with a predefined message.
     *
     * @param predicate The predicate that must not match to the subject.
     * @param matched   The matching subject.
     * @param <S>       The type of the subject.
     * @return The validated subject.
     */
    default <S> @NonNull S notMatching(
            final @NonNull Predicate<S> predicate,
            final S matched
    )
    {

        return this.notMatching(
                predicate,
                matched,
                "Subject does not hold the given predicate!"
        );
    }

    /**
     * Throws a newly constructed exception in case that validated is null.
     *
     * @param validated The subject to be checked for nullness.
     * @param exceptMsg The message which should be included into the exception.
     * @param <S>       The type of the subject.
     * @return The given subject.
     */
    @SneakyThrows
    default <S> @NonNull S notNull(
            final @Nullable S validated,
            final String exceptMsg
    )
    {

        // The single null gate that the array, collection, char-sequence and comparable checks all
        // go through, so changing it changes every null failure in those validators.
        if (validated == null) {

            // @SneakyThrows lets a checked T be thrown from a method with no throws clause.
            throw this.newThrowable(exceptMsg);
        }

        return validated;
    }

    /**
     * Validator that creates IllegalArgumentExceptions.
     */
    final class IllegalArgumentValidator implements ArrayValidator,
                                                    CollectionValidator,
                                                    ComparableValidator,
                                                    CharSequenceValidator,
                                                    BooleanValidator {

        /**
         * Creates an IllegalArgumentException.
         *
         * @param message The message that should be bound to the exception.
         * @return The newly created exception.
         */
        public IllegalArgumentException createIllegalArgument(final @NonNull String message) {

            // The ILLEGAL_ARGUMENT_VALIDATOR instance of this class is what the trust managers and
            // the factory initializer use, so their argument errors surface as
            // IllegalArgumentException.
            return new IllegalArgumentException(message);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Throwable newThrowable(final @NonNull String message) {

            // The class implements the raw interfaces, so T is erased to Throwable, yet this
            // override always returns an IllegalArgumentException.
            return this.createIllegalArgument(message);
        }

        /**
         * Creates an IllegalArgumentException.
         *
         * @param message The message that should be bound to the exception.
         * @param cause   The causing exception (optional).
         * @return The newly created exception.
         */
        public IllegalArgumentException createIllegalArgument(
                final @NonNull String message,
                final Throwable cause
        )
        {

            return new IllegalArgumentException(
                    message,
                    cause
            );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Throwable newThrowable(
                final @NonNull String message,
                final Throwable cause
        )
        {

            // The two-argument form serves the inherited BooleanValidator supplier checks and
            // keeps the supplier's exception as cause.
            return this.createIllegalArgument(
                    message,
                    cause
            );
        }
    }

    /**
     * Validator that creates NullPointerExceptions.
     */
    final class NullPointerValidator implements Validator {

        /**
         * Creates an NullPointerException.
         *
         * @param message The message that should be bound to the exception.
         * @return The newly created exception.
         */
        public NullPointerException createNullPointer(final @NonNull String message) {

            // Created but not thrown here; notNull and notMatching throw it.
            return new NullPointerException(message);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Throwable newThrowable(final @NonNull String message) {

            // The class implements only Validator, so this instance offers just notNull and
            // notMatching, both failing with NullPointerException.
            return this.createNullPointer(message);
        }
    }
}
