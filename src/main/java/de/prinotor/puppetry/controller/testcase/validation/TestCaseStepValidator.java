/*
 * Base class for a test step check: the caller sets a controller and the step's parameter map,
 * then calls validate. The accessors read typed values from that map. They assume setParameters
 * was called with a non-null map.
 */
package de.prinotor.puppetry.controller.testcase.validation;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;

import java.util.Date;
import java.util.Map;

public abstract class TestCaseStepValidator {

	private PuppetryController controller;

	private Map<String, Object> parameters;

	public PuppetryController getController() {
		return controller;
	}

	public void setController(PuppetryController controller) {
		this.controller = controller;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public String getParameterAsString(String name) {
		Object value = parameters.get(name);
		// A value of any type is returned through its toString, and a missing key gives null.
		return (value != null) ? value.toString() : null;
	}

	public Date getParameterAsDate(String name) {
		Object value = parameters.get(name);
		// Only real Date instances are returned. A date stored as a string gives null.
		if (value instanceof Date) {
			return (Date) value;
		}
		return null;
	}

	public boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	/**
	 * Performs the actual validation.
	 *
	 * @return the validation result
	 */
	public abstract ValidationResult validate();

}
