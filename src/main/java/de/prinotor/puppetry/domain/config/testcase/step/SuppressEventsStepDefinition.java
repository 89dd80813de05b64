package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Suppresses the connector's events or lets them through.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SuppressEventsStepDefinition extends TestCaseStepDefinition {

	@XmlAttribute(required = true)
	private boolean suppressEvents;

	public boolean isSuppressEvents() {
		return suppressEvents;
	}
}
