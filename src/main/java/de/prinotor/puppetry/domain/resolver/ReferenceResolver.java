/*
 * Has a single method, so a lambda mapping an object to its list of references can serve as a
 * resolver.
 */
package de.prinotor.puppetry.domain.resolver;

import java.util.List;

/**
 * Finds the references to a configuration object.
 *
 * @param <T> the type of the referenced object
 */
@FunctionalInterface
public interface ReferenceResolver<T> {

	List<Reference<T>> resolve(T object);
}
