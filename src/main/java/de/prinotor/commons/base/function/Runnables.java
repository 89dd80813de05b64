/*
 * Static helper that turns a CheckedRunnable lambda into a Runnable.
 */
package de.prinotor.commons.base.function;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.UtilityClass;

/**
 * Runnable helpers.
 */
@UtilityClass
public enum Runnables {
    /**
     * The lone semicolon leaves the enum without constants, so no instance can exist.
     */
    ;

    /**
     * Returns a runnable that runs the given work and rethrows its exceptions unchanged, see
     * {@link CheckedRunnable#run()}.
     *
     * @param work the work
     * @return the runnable
     */
    public static Runnable of(final @NonNull CheckedRunnable work) {
        // No wrapper is needed: a CheckedRunnable already is a Runnable, so the same object is
        // returned.
        return work;
    }
}
