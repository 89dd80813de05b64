/*
 * Binds one test case from XML: id as an attribute; name, descriptions, optional flag and
 * initialState as child elements; and the steps inside a steps wrapper. Through XmlElementRef,
 * each step is written as the root element of its own step class, e.g. combine or fireEvent, and
 * read back into that class.
 */
package de.prinotor.puppetry.domain.config.testcase;

import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The definition of a test case as the test cases files hold it: its id, name and descriptions, the
 * state the system is put in before it starts, and its steps (each step type has its own element).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseDefinition {

	@XmlAttribute(name = "id", required = true)
	private String id;

	private String name;
	private String shortDescription;
	private String description;
	/** an optional test case need not be passed */
	private boolean optional;

	/**
	 * Preset to an empty state, so getInitialState is not null when the XML has no initialState
	 * element.
	 */
	private TestCaseState initialState = new TestCaseState();

	@XmlElementWrapper(name = "steps")
	@XmlElementRef
	private final List<TestCaseStepDefinition> steps = new ArrayList<>();

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getDescription() {
		return description;
	}

	public boolean isOptional() {
		return optional;
	}

	public TestCaseState getInitialState() {
		return initialState;
	}

	public List<TestCaseStepDefinition> getSteps() {
		return steps;
	}
}
