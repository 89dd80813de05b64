/*
 * Mutable holder filled through setters and read through getters. Every field stays null until its
 * setter runs, and the lists and map handed in are stored as the same references, so later changes
 * by the caller show through.
 */
package de.prinotor.puppetry.controller.testcase.validation;

import java.util.List;
import java.util.Map;

/**
 * The checks {@link CallRecognizer} makes on a call: assertions on the SOAP message, assertions on
 * a Base64 document found in it at a path, and the namespaces (prefix to URI) the XPaths use.
 */
public class ParameterHolder {

	private List<XMLAssertion> parameterToBeValidated;
	/**
	 * Applies to the document found at base64Path, so the two are set together.
	 */
	private List<XMLAssertion> base64Parameter;
	private String base64Path;
	private Map<String, String> namespaces;

	public List<XMLAssertion> getParameterToBeValidated() {
		return parameterToBeValidated;
	}

	public void setParameterToBeValidated(List<XMLAssertion> parameterToBeValidated) {
		this.parameterToBeValidated = parameterToBeValidated;
	}

	public List<XMLAssertion> getBase64Parameter() {
		return base64Parameter;
	}

	public void setBase64Parameter(List<XMLAssertion> base64Parameter) {
		this.base64Parameter = base64Parameter;
	}

	public String getBase64Path() {
		return base64Path;
	}

	public void setBase64Path(String base64Path) {
		this.base64Path = base64Path;
	}

	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	public void setNamespaces(Map<String, String> namespaces) {
		this.namespaces = namespaces;
	}
}
