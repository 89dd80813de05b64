package de.prinotor.puppetry.domain.resolver;

/**
 * Removes a reference to a configuration object, so that the object can be deleted.
 */
public interface Decoupler {

	/**
	 * @param ref the referenced object
	 */
	void decouple(Object ref);
}
