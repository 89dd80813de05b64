/*
 * Builder step taking an optional TLS socket factory and returning the next step N.
 */
package de.prinotor.commons.builder.optional;

import de.prinotor.commons.lang.annotation.NonNull;

import java.util.Optional;

import javax.net.ssl.SSLSocketFactory;

/**
 * Builder step that sets the optional TLS socket factory (empty: the default one).
 *
 * @param <N> the next step
 */
@FunctionalInterface
public interface SslSocketFactoryStep<N> {

    /**
     * The wildcard accepts an Optional of any SSLSocketFactory subtype without conversion.
     */
    @NonNull N sslSocketFactory(@NonNull Optional<? extends SSLSocketFactory> sslSocketFactory);
}
