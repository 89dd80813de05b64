/*
 * Binds the combine step, which holds further step elements directly, without a wrapper.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Runs its sub-steps, in order, as one step.
 */
@XmlRootElement(name = "combine")
@XmlAccessorType(XmlAccessType.FIELD)
public class CombineStepDefinition extends TestCaseStepDefinition {

	/**
	 * XmlElementRef picks each child's class by its element name, so a combine may also contain
	 * another combine.
	 */
	@XmlElementRef
	private final List<TestCaseStepDefinition> steps = new ArrayList<>();

	public List<TestCaseStepDefinition> getSteps() {
		return steps;
	}
}
