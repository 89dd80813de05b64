/*
 * Binds a validator element: a required className attribute and repeated parameter children, each
 * holding a name attribute and text content. On every call getParameters flattens the bound
 * parameter list into a fresh name-to-value map, so callers can change that map without touching
 * the list.
 */
package de.prinotor.puppetry.domain.config.testcase.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A validator of a test case step: the class (a TestCaseStepValidator) that checks the step and
 * its parameters, e.g.
 * <code>&lt;validator className="..."&gt;&lt;parameter name="TYPE"&gt;CALL_REQUEST&lt;/parameter&gt;&lt;/validator&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Validator {

	@XmlAttribute(required = true)
	private String className;

	@XmlElement(name = "parameter")
	private final List<Parameter> parameters = new ArrayList<>();

	public String getClassName() {
		return className;
	}

	/**
	 * @return the parameters by name; a later parameter of the same name wins
	 */
	public Map<String, String> getParameters() {
		// LinkedHashMap keeps first-seen order. With parameters A=1, B=2 and A=3, the result is
		// {A=3, B=2}: the repeated name keeps its first position but takes its last value.
		Map<String, String> map = new LinkedHashMap<>();
		for (Parameter parameter : parameters) {
			map.put(parameter.name, parameter.value);
		}
		return map;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	private static class Parameter {

		@XmlAttribute(required = true)
		private String name;

		@XmlValue
		private String value;
	}
}
