/*
 * Builds a fresh marker that references a list of other markers, so one log call can carry several
 * markers under a single name.
 */
package de.prinotor.commons.logging.slf4j.marker;

import de.prinotor.commons.lang.annotation.UtilityClass;

import org.slf4j.IMarkerFactory;
import org.slf4j.Marker;
import org.slf4j.helpers.BasicMarkerFactory;

/**
 * Creates markers that combine a name with other markers.
 */
@UtilityClass
public enum CombinedMarkerFactory {
    ;

    private static final IMarkerFactory FACTORY = new BasicMarkerFactory();

    /**
     * Creates a new detached marker with the given name that references the given markers, so
     * that it contains each of them. Detached, so that markers of the same name do not share
     * their references.
     *
     * @param name    the name of the new marker
     * @param markers the referenced markers
     * @return the new marker
     */
    public static Marker createCobinedMarker(final String name, final Marker... markers) {
        // Detached, so each call returns a new marker, even for a repeated name; with no markers
        // given, it references nothing. Label markers such as SimpleLabelMarker can be passed,
        // because add is called on the new marker and not on them.
        final Marker combined = FACTORY.getDetachedMarker(name);
        for (final Marker marker : markers) {
            combined.add(marker);
        }
        return combined;
    }
}
