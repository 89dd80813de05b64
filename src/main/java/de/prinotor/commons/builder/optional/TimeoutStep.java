/*
 * Builder step taking connect and read timeouts in milliseconds and returning the next step N.
 */
package de.prinotor.commons.builder.optional;

import de.prinotor.commons.lang.annotation.NonNull;

/**
 * Builder step that sets the connect and read timeouts in milliseconds.
 *
 * @param <N> the next step
 */
@FunctionalInterface
public interface TimeoutStep<N> {

    @NonNull N timeouts(int connectTimeout, int readTimeout);
}
