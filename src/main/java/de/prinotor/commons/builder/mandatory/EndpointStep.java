/*
 * Builder step that requires an endpoint URL and returns the next step N.
 */
package de.prinotor.commons.builder.mandatory;

import de.prinotor.commons.lang.annotation.NonNull;

import java.net.URL;

/**
 * Builder step that sets the (mandatory) endpoint.
 *
 * @param <N> the next step
 */
@FunctionalInterface
public interface EndpointStep<N> {

    @NonNull N endpoint(@NonNull URL endpoint);
}
