/*
 * Builder step taking an optional user name and password as Optionals and returning the next step
 * N.
 */
package de.prinotor.commons.builder.optional;

import java.util.Optional;

/**
 * Builder step that sets the optional user name and password (empty: not set).
 *
 * @param <N> the next step
 */
@FunctionalInterface
public interface CredentialsStep<N> {

    N credentials(Optional<String> username, Optional<String> password);
}
