/*
 * Keeps one marker per context name in a private factory, so every call with the same name returns
 * the same instance, and references added to it persist for all later callers. createMarker builds
 * the hierarchy by adding parent markers as references, and getCombined then wraps a log marker
 * together with a context marker in a new detached marker.
 */
package de.prinotor.commons.logging.slf4j.marker;

import de.prinotor.commons.lang.annotation.UtilityClass;

import org.slf4j.IMarkerFactory;
import org.slf4j.Marker;
import org.slf4j.helpers.BasicMarkerFactory;

/**
 * Keeps named context markers (e.g. a test case within its test case set) and combines them
 * with other markers, so that a log event can be related to its context.
 */
@UtilityClass
public enum ContextMarkerFactory {
    ;

    private static final IMarkerFactory FACTORY = new BasicMarkerFactory();

    /**
     * Returns the context marker of the given name, creating it on first use.
     *
     * @param name the context name
     * @return the context marker
     */
    public static Marker createMarker(final String name) {
        // Creates the marker on first use and returns that same instance afterwards.
        return FACTORY.getMarker(name);
    }

    /**
     * Returns the context marker of the given name and lets it reference the context markers of
     * the given parent names (its own name is skipped).
     *
     * @param name    the context name
     * @param parents the names of the enclosing contexts
     * @return the context marker
     */
    public static Marker createMarker(final String name, final String... parents) {
        final Marker marker = FACTORY.getMarker(name);
        for (final String parent : parents) {
            // Skipping its own name keeps a marker from referencing itself. References accumulate
            // over calls: createMarker("case1", "setA") followed by createMarker("case1", "setB")
            // leaves case1 referencing both.
            if (!name.equals(parent)) {
                marker.add(FACTORY.getMarker(parent));
            }
        }
        return marker;
    }

    /**
     * Returns a new marker that contains the context marker of the given name (with its parents)
     * and the given marker.
     *
     * @param name   the context name
     * @param marker the marker to combine with the context
     * @return the combined marker
     */
    public static Marker getCombined(final String name, final Marker marker) {
        // Named after the given marker, so log output shows that name; a context name never seen
        // before gets a new, empty context marker here.
        final Marker combined = FACTORY.getDetachedMarker(marker.getName());
        combined.add(marker);
        combined.add(FACTORY.getMarker(name));
        return combined;
    }
}
