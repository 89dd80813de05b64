/*
 * Binds the suppressEvents step element, which has a single boolean attribute of the same name,
 * read by isSuppressEvents.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Suppresses the connector's events or lets them through.
 */
@XmlRootElement(name = "suppressEvents")
@XmlAccessorType(XmlAccessType.FIELD)
public class SuppressEventsStepDefinition extends TestCaseStepDefinition {

	/**
	 * A primitive, so it reads false if no attribute set it.
	 */
	@XmlAttribute(required = true)
	private boolean suppressEvents;

	public boolean isSuppressEvents() {
		return suppressEvents;
	}
}
