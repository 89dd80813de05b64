/*
 * Reads the application version from the Implementation-Version entry of the jar manifest, falling
 * back to a fixed constant so that the result is never null.
 */
package de.prinotor.commons.util.version;

import de.prinotor.commons.lang.annotation.UtilityClass;

/**
 * Reads the version of the application a class belongs to.
 */
@UtilityClass
public enum VersionReader {
    ;

    /** Returned when no version is recorded. */
    public static final String UNKNOWN = "unknown";

    /**
     * Returns the implementation version of the jar the given class was loaded from (the
     * <code>Implementation-Version</code> of its manifest), or {@link #UNKNOWN} when the class
     * was not loaded from a jar with such an entry.
     *
     * @param type a class of the application
     * @return the version
     */
    public static String readVersion(final Class<?> type) {
        final Package pkg = type.getPackage();
        // getPackage may return null, and the version is null when the class was not loaded from a
        // jar whose manifest has that entry, such as when it runs from a build directory.
        final String version = pkg != null ? pkg.getImplementationVersion() : null;
        return version != null ? version : UNKNOWN;
    }
}
