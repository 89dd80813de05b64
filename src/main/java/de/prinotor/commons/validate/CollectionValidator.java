/*
 * Adds collection checks that mirror the array ones: no null elements, non-empty, and membership.
 * The type parameter C lets each method return the caller's own collection type unchanged. Shorter
 * overloads format a default message from the collection's toString and delegate. The longer ones
 * reject a null collection first, with a fixed message, and then run their test.
 */
package de.prinotor.commons.validate;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;

import java.util.Collection;

import lombok.SneakyThrows;

/**
 * Provides collection-specific validation methods.
 */
public interface CollectionValidator<T extends Throwable> extends Validator<T> {

    /**
     * Checks if the given collection does not contain any null elements. If it
     * does, then an exception of this validator will be thrown.
     *
     * @param collection The collection which will be checked.
     * @param exceptMsg  The message that should be included with the
     *                   exception.
     * @param <E>        The content (inner/generic) type of the given collection.
     * @param <C>        The type of the given collection (required to be a Java core
     *                   Collection).
     * @return The given collection.
     */
    default <E, C extends Collection<E>> @NonNull C noNullElements(
            final @NonNull C collection,
            final String exceptMsg
    )
    {

        // A null collection is reported with the fixed text, not with exceptMsg.
        notNull(
                collection,
                "The given collection is illegaly null!"
        );

        // Each element goes through notNull, so the first null aborts the iteration with
        // exceptMsg, and an empty collection passes. notNull's checked throwable can escape the
        // lambda because it is thrown sneakily, not declared.
        collection.forEach((a) -> notNull(
                a,
                exceptMsg
        ));

        // Returning the argument lets a caller check and assign in one expression.
        return collection;
    }

    /**
     * Checks if the given collection does not contain any null elements. If it
     * does, then an exception of this validator will be thrown.
     *
     * @param collection The collection which will be checked.
     * @param <E>        The content (inner/generic) type of the given collection.
     * @param <C>        The type of the given collection (required to be a Java core
     *                   Collection).
     * @return The given collection.
     */
    default <E, C extends Collection<E>> @NonNull C noNullElements(final @NonNull C collection) {

        // The default message calls toString on the whole collection before checking, so
        // formatting work grows with the collection's size even when the check passes.
        return noNullElements(
                collection,
                String.format("The collection [%s] illegally contains a null element!", collection)
        );
    }

    /**
     * Checks if the given collection is not empty. If it is empty, then an
     * exception of this validator will be thrown.
     *
     * @param collection The collection which will be checked.
     * @param exceptMsg  The message that should be included with the
     *                   exception.
     * @param <E>        The content (inner/generic) type of the given collection.
     * @param <C>        The type of the given collection (required to be a Java core
     *                   Collection).
     * @return The given collection.
     */
    @SneakyThrows
    default <E, C extends Collection<E>> @NonNull C notEmpty(
            final @Nullable C collection,
            final @NonNull String exceptMsg
    )
    {

        notNull(
                collection,
                "The given collection is illegaly null!"
        );

        // Relies on the collection's own isEmpty; null elements count, so a list holding one null
        // is non-empty.
        if (collection.isEmpty()) {

            throw newThrowable(exceptMsg);
        }

        return collection;
    }

    /**
     * Checks if the given collection is not empty. If it is empty, then an
     * exception of this validator with a generic message will be thrown.
     *
     * @param collection The collection which will be checked.
     * @param <E>        The content (inner/generic) type of the given collection.
     * @param <C>        The type of the given collection (required to be a Java core
     *                   Collection).
     * @return The given collection.
     */
    default <E, C extends Collection<E>> @NonNull C notEmpty(final @Nullable C collection) {

        // For example, an empty ArrayList gives "The given collection [] is illegaly empty!".
        return notEmpty(
                collection,
                String.format("The given collection [%s] is illegaly empty!", collection)
        );
    }

    /**
     * Checks if the given collection contains the given element. If not, then an
     * exception of this validator will be thrown.
     *
     * @param collection The collection which will be checked.
     * @param element    The element that may be determined at least to be
     *                   contained once.
     * @param exceptMsg  The message that should be included with the
     *                   exception.
     * @param <E>        The content (inner/generic) type of the given collection.
     * @param <C>        The type of the given collection (required to be a Java core
     *                   Collection).
     * @return The given collection.
     */
    @SneakyThrows
    default <E, C extends Collection<E>> @NonNull C contains(
            final @NonNull C collection,
            final @Nullable E element,
            final @NonNull String exceptMsg
    )
    {

        // Same null guard as the other message-taking forms, so a null collection never reaches
        // contains.
        notNull(
                collection,
                "The given collection is illegaly null!"
        );

        // Membership is whatever the collection's contains defines: equals for lists, hashing for
        // hash sets, comparator order for sorted sets.
        if (!collection.contains(element)) {

            throw newThrowable(exceptMsg);
        }

        return collection;
    }

    /**
     * Checks if the given collection contains the given element. If not, then an
     * exception of this validator with a generic message will be thrown.
     *
     * @param collection The collection which will be checked.
     * @param element    The element that may be determined at least to be
     *                   contained once.
     * @param <E>        The content (inner/generic) type of the given collection.
     * @param <C>        The type of the given collection (required to be a Java core
     *                   Collection).
     * @return The given collection.
     */
    default <E, C extends Collection<E>> @NonNull C contains(
            final @NonNull C collection,
            final @Nullable E element
    )
    {

        // For example, contains(List.of(1, 2), 3) fails with "The given collection [1, 2] does not
        // contain the element [3]!".
        return contains(
                collection,
                element,
                String.format("The given collection [%s] does not contain the element [%s]!", collection, element)
        );
    }
}
