/*
 * Binds the onStatus step element; JAXB writes the on attribute straight into the private field,
 * and isOn reports it.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Switches the connector on or off.
 */
@XmlRootElement(name = "onStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class OnStatusStepDefinition extends TestCaseStepDefinition {

	/**
	 * A primitive, so it reads false until an attribute sets it.
	 */
	@XmlAttribute(required = true)
	private boolean on;

	public boolean isOn() {
		return on;
	}
}
