/*
 * Adds string checks: full-pattern matching for any CharSequence and a not-blank check for String.
 * As elsewhere, the shorter forms build a default message and delegate, and null inputs fail
 * through notNull before the real test. The checked value is returned unchanged, with its static
 * type kept by the type parameter.
 */
package de.prinotor.commons.validate;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;

import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Provides character sequence-specific validation methods.
 */
public interface CharSequenceValidator<T extends Throwable> extends Validator<T> {

    /**
     * Checks if the given string is matched by the given pattern. If it is not the case, then an
     * exception of this validator will be thrown.
     *
     * @param sequence   The character sequence which will be checked.
     * @param pattern    The search pattern.
     * @param exceptMsg  The message that should be included with the
     *                   exception.
     * @param <S>        The type of the given char sequence.
     * @return The given character sequence.
     */
    @SneakyThrows
    default <S extends CharSequence> @NonNull S matches(
            final @NonNull S sequence,
            final @NonNull Pattern pattern,
            final String exceptMsg
    )
    {

        // The null message formats the null sequence itself, so it always shows [null].
        notNull(
                sequence,
                String.format(
                        "The given character sequence [%s] is illegaly null!",
                        sequence
                )
        );

        notNull(
                pattern,
                String.format(
                        "The given pattern [%s] is illegaly null!",
                        pattern
                )
        );

        // matches() demands that the whole sequence match, not a substring; for example, the
        // pattern \d+ accepts "42" but rejects "a42".
        if (!pattern.matcher(sequence).matches()) {

            throw newThrowable(exceptMsg);
        }

        return sequence;
    }

    /**
     * Checks if the given string is matched by the given pattern. If it is not the case, then an
     * exception of this validator with a generic message will be thrown.
     *
     * @param sequence The character sequence which will be checked.
     * @param pattern  The search pattern.
     * @param <S>      The type of the given char sequence.
     * @return The given character sequence.
     */
    default <S extends CharSequence> @NonNull S matches(
            final @NonNull S sequence,
            final @NonNull Pattern pattern
    )
    {

        // The default message embeds the sequence and the pattern source and is built even when
        // the match succeeds.
        return matches(
                sequence,
                pattern,
                String.format("The given character sequence [%s] does not match the pattern [%s]!", sequence, pattern)
        );
    }

    /**
     * Checks that the given string is neither null nor blank. Otherwise an exception of this
     * validator will be thrown.
     *
     * @param value      The character sequence which will be checked.
     * @param exceptMsg  The message that should be included with the
     *                   exception.
     * @return The given character sequence.
     */
    @SneakyThrows
    default @NonNull String notBlank(
            final @Nullable String value,
            final String exceptMsg
    )
    {

        // Checked separately so a null value is reported through this validator rather than as a
        // NullPointerException from trim().
        notNull(
                value,
                String.format(
                        "The given string [%s] is illegaly null!",
                        value
                )
        );

        // trim() drops characters up to U+0020 from both ends, so an empty, all-space or
        // tab-and-newline string fails, while " a " passes and is returned untrimmed.
        if (value.trim().isEmpty()) {

            throw newThrowable(exceptMsg);
        }

        return value;
    }

    /**
     * Checks that the given string is neither null nor blank. Otherwise an exception of this
     * validator with a generic message will be thrown.
     *
     * @param value The character sequence which will be checked.
     * @return The given character sequence.
     */
    default @NonNull String notBlank(final @Nullable String value) {

        // A null value never reaches this message; it fails in notNull with its own text.
        return notBlank(
                value,
                String.format("The given string [%s] is illegaly blank!", value)
        );
    }
}
