/*
 * Value object for one expected value, built by chaining its fluent setters, each of which returns
 * this. Path and expected value have getters; the name is only shown through toString.
 */
package de.prinotor.puppetry.controller.testcase.validation;

/**
 * An expected value at a path (an XPath into the SOAP message or a path into the call's
 * parameters), named by the validator parameter it comes from.
 */
public class XMLAssertion {

	private String name;
	private String path;
	private String expectedValue;

	public XMLAssertion setName(String name) {
		this.name = name;
		return this;
	}

	public String getPath() {
		return path;
	}

	public XMLAssertion setPath(String path) {
		this.path = path;
		return this;
	}

	public String getExpectedValue() {
		return expectedValue;
	}

	public XMLAssertion setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
		return this;
	}

	@Override
	public String toString() {
		// Example: name a, path /x and expected value 1 give "a: /x = '1'"; unset fields print as
		// null.
		return name + ": " + path + " = '" + expectedValue + "'";
	}
}
