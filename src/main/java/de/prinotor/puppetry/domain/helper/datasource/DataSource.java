/*
 * Two-way lookup between objects and their references, used by the XML adapters; an empty Optional
 * marks an unknown entry.
 */
package de.prinotor.puppetry.domain.helper.datasource;

import java.util.Optional;

/**
 * Looks up objects by their reference (id) and the reference of an object.
 *
 * @param <R> the reference type
 * @param <T> the object type
 */
public interface DataSource<R, T> {

	Optional<R> getRef(T object);

	Optional<T> getByRef(R ref);
}
