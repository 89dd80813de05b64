/*
 * Adds array checks to a Validator: each method throws the implementor's own newThrowable type
 * when the check fails and otherwise returns the same array, so calls can be chained or inlined.
 * Every shorter form builds a default message and delegates to the message-taking form. That form
 * first rejects a null array through notNull with a fixed message and then applies its test.
 */
package de.prinotor.commons.validate;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

import lombok.SneakyThrows;

/**
 * Provides array-specific validation methods.
 */
public interface ArrayValidator<T extends Throwable> extends Validator<T> {

    /**
     * Checks if the given array contains the given element. If not, then an
     * exception of this validator will be thrown.
     *
     * @param array      The array which will be checked.
     * @param element    The element that may be determined at least to be
     *                   contained once.
     * @param exceptMsg  The message that should be included with the
     *                   exception.
     * @param <A>        The type of the given array.
     * @return The given array.
     */
    @SneakyThrows
    default <A> @NonNull A[] contains(
            final @NonNull A[] array,
            final @Nullable A element,
            final @NonNull String exceptMsg
    )
    {

        // A null array fails here with the fixed null message, never with exceptMsg, even though
        // the parameter is marked non-null.
        notNull(
                array,
                "The given array is illegaly null!"
        );

        // Membership uses equals through the list view, so a null element matches a null slot; for
        // example, an array holding "a" and null passes a check for null.
        if (!Arrays.asList(array).contains(element)) {

            throw newThrowable(exceptMsg);
        }

        return array;
    }

    /**
     * Checks if the given array contains the given element. If not, then an
     * exception of this validator with a generic message will be thrown.
     *
     * @param array   The array which will be checked.
     * @param element The element that may be determined at least to be
     *                contained once.
     * @param <A>     The type of the given array.
     * @return The given array.
     */
    default <A> @NonNull A[] contains(
            final @NonNull A[] array,
            final @Nullable A element
    )
    {

        // The default message is formatted before the check, even when it passes. Objects.toString
        // of an array prints its type and identity hash, not its elements.
        return contains(
                array,
                element,
                String.format("The given array [%s] does not contain the element [%s]!", Objects.toString(array), Objects.toString(element))
        );
    }

    /**
     * Checks if the given array is not empty. If it is empty, then an
     * exception of this validator will be thrown.
     *
     * @param array      The array which will be checked.
     * @param exceptMsg  The message that should be included with the
     *                   exception.
     * @param <A>        The type of the given array.
     * @return The given array.
     */
    @SneakyThrows
    default <A> @NonNull A[] notEmpty(
            final @Nullable A[] array,
            final @NonNull String exceptMsg
    )
    {

        notNull(
                array,
                "The given array is illegaly null!"
        );

        // Only length zero fails; an array holding only nulls counts as non-empty.
        if (array.length == 0) {

            throw newThrowable(exceptMsg);
        }

        return array;
    }

    /**
     * Checks if the given array is not empty. If it is empty, then an
     * exception of this validator with a generic message will be thrown.
     *
     * @param array The array which will be checked.
     * @param <A>   The type of the given array.
     * @return The given array.
     */
    default <A> @NonNull A[] notEmpty(final @Nullable A[] array) {

        // As with contains, the message shows the array's identity rather than its contents.
        return notEmpty(
                array,
                String.format("The given array [%s] is illegaly empty!", Objects.toString(array))
        );
    }

    /**
     * Checks if the given array does not contain any null elements. If it
     * does, then an exception of this validator will be thrown.
     *
     * @param array      The array which will be checked.
     * @param exceptMsg  The message that should be included with the
     *                   exception.
     * @param <A>        The type of the given array.
     * @return The given array.
     */
    default <A> @NonNull A[] noNullElements(
            final @Nullable A[] array,
            final @NonNull String exceptMsg
    )
    {

        notNull(
                array,
                "The given array is illegaly null!"
        );

        // Checks elements in order and stops at the first null; an empty array passes, since there
        // is nothing to visit.
        for (final A a : array) {

            // Reuses notNull so the failure carries exceptMsg and this validator's exception type.
            notNull(
                    a,
                    exceptMsg
            );
        }

        return array;
    }

    /**
     * Checks if the given array does not contain any null elements. If it
     * does, then an exception of this validator will be thrown.
     *
     * @param array The array which will be checked.
     * @param <A>   The type of the given array.
     * @return The given array.
     */
    default <A> @NonNull A[] noNullElements(final @Nullable A[] array) {

        // Same eager formatting as the other defaults; the message cannot say which index held the
        // null.
        return noNullElements(
                array,
                String.format("The given array [%s] illegally contains a null element!", Objects.toString(array))
        );
    }
}
