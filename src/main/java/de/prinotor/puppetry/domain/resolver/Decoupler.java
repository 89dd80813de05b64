package de.prinotor.puppetry.domain.resolver;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Removes a reference to a configuration object, so that the object can be deleted.
 */
public interface Decoupler {

	/**
	 * @param ref the referenced object
	 * @throws ConfigurationException if the changed configuration cannot be saved
	 */
	void decouple(Object ref) throws ConfigurationException;

	/**
	 * @return the object that holds the reference
	 */
	Object getRef();
}
