/*
 * Lets any object, typically an enum constant, act as an slf4j marker named by its toString, with
 * every reference operation answering as an empty leaf. Other markers may reference it, but it
 * references none.
 */
package de.prinotor.commons.logging.slf4j.marker;

import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Marker;

/**
 * A marker that is only a label: its name is the implementing object's <code>toString()</code>
 * (the constant's name for an enum), and it holds no references. It can be referenced by other
 * markers, see {@link CombinedMarkerFactory}.
 */
public interface SimpleLabelMarker extends Marker {

    @Override
    default String getName() {
        return toString();
    }

    /**
     * A label holds no references.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    default void add(final Marker reference) {
        // Throws instead of ignoring the reference, so a caller never assumes the reference was
        // stored.
        throw new UnsupportedOperationException("The label marker " + getName() + " holds no references");
    }

    @Override
    default boolean remove(final Marker reference) {
        return false;
    }

    @Override
    @Deprecated
    default boolean hasChildren() {
        return false;
    }

    @Override
    default boolean hasReferences() {
        return false;
    }

    @Override
    default Iterator<Marker> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    default boolean contains(final Marker other) {
        // Uses equals, which for an enum is identity, since a label has no references to search.
        return equals(other);
    }

    @Override
    default boolean contains(final String name) {
        // A null name yields false rather than an exception.
        return getName().equals(name);
    }
}
