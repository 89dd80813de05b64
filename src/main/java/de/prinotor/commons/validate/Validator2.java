/*
 * Collects shared validator instances as interface constants, which are implicitly public, static
 * and final, so every caller uses the same objects. IllegalArgumentValidator and StateJceValidator
 * each fix the exception type they throw by overriding the two newThrowable factories, and they
 * add shorthand methods that forward to checks from the interfaces they implement.
 * NullPointerValidator only offers a static notNull that forwards to Validator. None of these
 * classes keep fields, so the shared instances carry no state between calls.
 */
package de.prinotor.commons.validate;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * The default validators of {@link Validator}, typed by the exceptions they throw and with the
 * shorthand checks callers use.
 */
public interface Validator2 {

    /**
     * Validates arguments and throws IllegalArgumentExceptions on violations.
     */
    IllegalArgumentValidator ILLEGAL_ARGUMENT_VALIDATOR = new IllegalArgumentValidator();

    /**
     * Validates states and throws IllegalStateExceptions on violations.
     */
    BooleanValidator<IllegalStateException> STATE_BOOLEAN_VALIDATOR = Validator.STATE_BOOLEAN_VALIDATOR;

    /**
     * Checks the JCE and throws an IllegalStateException if the unlimited strength JCE is missing.
     */
    StateJceValidator STATE_JCE_VALIDATOR = new StateJceValidator();

    /**
     * Validator that creates IllegalArgumentExceptions.
     */
    final class IllegalArgumentValidator implements ArrayValidator<IllegalArgumentException>,
                                                    CollectionValidator<IllegalArgumentException>,
                                                    ComparableValidator<IllegalArgumentException>,
                                                    CharSequenceValidator<IllegalArgumentException>,
                                                    BooleanValidator<IllegalArgumentException> {

        /**
         * notEmpty below calls this directly, so its failures are IllegalArgumentExceptions
         * carrying the given message.
         */
        @Override
        public IllegalArgumentException newThrowable(final @NonNull String message) {

            return new IllegalArgumentException(message);
        }

        @Override
        public IllegalArgumentException newThrowable(
                final @NonNull String message,
                final Throwable cause
        )
        {

            // Keeps the cause, so a wrapped failure still shows its origin in the stack trace.
            return new IllegalArgumentException(
                    message,
                    cause
            );
        }

        /**
         * Ensures that the given string is neither null nor empty.
         *
         * @param value     The string which will be checked.
         * @param exceptMsg The message of the exception.
         * @param <S>       The type of the given char sequence.
         * @return The given string.
         */
        public <S extends CharSequence> @NonNull S notEmpty(
                final @Nullable S value,
                final @NonNull String exceptMsg
        )
        {

            // Null and empty both fail with the same message; whitespace counts as content, so " "
            // (length 1) passes.
            if (value == null || value.length() == 0) {

                throw newThrowable(exceptMsg);
            }

            // The same instance comes back, typed as the caller's S, so a String argument stays a
            // String.
            return value;
        }

        /**
         * Ensures that the given string is matched by the given pattern.
         *
         * @param value   The string which will be checked.
         * @param pattern The pattern.
         * @param <S>     The type of the given char sequence.
         * @return The given string.
         */
        public <S extends CharSequence> @NonNull S matchesPattern(
                final @Nullable S value,
                final @NonNull Pattern pattern
        )
        {

            // The null check runs first, so a null value fails with this fixed message before the
            // inherited matches ever sees it.
            return matches(
                    notNull(value, "The given character sequence is illegally null!"),
                    pattern
            );
        }

        /**
         * Ensures that the given string is matched by the given pattern.
         *
         * @param value     The string which will be checked.
         * @param pattern   The pattern.
         * @param exceptMsg The message of the exception.
         * @param <S>       The type of the given char sequence.
         * @return The given string.
         */
        public <S extends CharSequence> @NonNull S matchesPattern(
                final @Nullable S value,
                final @NonNull Pattern pattern,
                final String exceptMsg
        )
        {

            // Here exceptMsg serves for both the null failure and the mismatch failure, so the two
            // cannot be told apart by their message.
            return matches(
                    notNull(value, exceptMsg),
                    pattern,
                    exceptMsg
            );
        }

        /**
         * Same as {@link #isTrue(boolean)}.
         *
         * @param expression The expression that must be true.
         */
        public void check(final boolean expression) {

            // Forwards unchanged to isTrue, so both names behave alike.
            isTrue(expression);
        }

        /**
         * Same as {@link #isTrue(boolean)}.
         *
         * @param expression The expression that must be true.
         */
        public void requireTrue(final boolean expression) {

            // The same forwarding as check, under a second name.
            isTrue(expression);
        }

        /**
         * Same as {@link #isTrue(boolean, String)}.
         *
         * @param expression The expression that must be true.
         * @param exceptMsg  The message of the exception.
         */
        public void requireTrue(
                final boolean expression,
                final @NonNull String exceptMsg
        )
        {

            // Forwards the message unchanged to isTrue, which throws when the expression is false.
            isTrue(
                    expression,
                    exceptMsg
            );
        }

        /**
         * Same as {@link #isFalse(boolean, String)}.
         *
         * @param expression The expression that must be false.
         * @param exceptMsg  The message of the exception.
         */
        public void requireFalse(
                final boolean expression,
                final @NonNull String exceptMsg
        )
        {

            // The counterpart of requireTrue: it passes only when the expression is false.
            isFalse(
                    expression,
                    exceptMsg
            );
        }
    }

    /**
     * JCE validator that creates IllegalStateExceptions.
     */
    final class StateJceValidator implements JceValidator {

        /**
         * Fixes IllegalStateException as the type of JCE failures, matching the description of
         * STATE_JCE_VALIDATOR.
         */
        @Override
        public IllegalStateException newThrowable(final @NonNull String message) {

            return new IllegalStateException(message);
        }

        @Override
        public IllegalStateException newThrowable(
                final @NonNull String message,
                final Throwable cause
        )
        {

            // Keeps the cause for failures that wrap an underlying exception.
            return new IllegalStateException(
                    message,
                    cause
            );
        }

        /**
         * Ensures that the unlimited strength JCE is available, see
         * {@link JceValidator#requireUnlimitedJce()}.
         */
        public void check() {

            // Forwards to requireUnlimitedJce; calling it before work that needs the unlimited
            // strength JCE makes the failure come early.
            requireUnlimitedJce();
        }
    }

    /**
     * Null checks that throw NullPointerExceptions.
     */
    final class NullPointerValidator {

        /**
         * Private, so only the static notNull is ever used.
         */
        private NullPointerValidator() {
        }

        /**
         * Ensures that the given subject is not null.
         *
         * @param validated The validated subject.
         * @param <S>       The type of the subject.
         * @return The given subject.
         */
        @SuppressWarnings("unchecked")
        public static <S> @NonNull S notNull(final @Nullable S validated) {

            // The cast hands the caller back the type S; the unchecked warning it raises is
            // suppressed above.
            return (S) Validator.NULL_POINTER_VALIDATOR.notNull(validated);
        }
    }
}
