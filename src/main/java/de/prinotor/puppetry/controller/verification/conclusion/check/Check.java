/*
 * Contract for one verification step: an id, and a verify method that returns its Conclusion.
 */
package de.prinotor.puppetry.controller.verification.conclusion.check;

import de.prinotor.puppetry.controller.verification.conclusion.Conclusion;

public interface Check {
	public String getId();
	
	public Conclusion verify();
}
