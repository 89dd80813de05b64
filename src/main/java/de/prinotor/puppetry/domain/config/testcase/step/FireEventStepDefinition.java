/*
 * Binds the fireEvent step: the topic as a required attribute and the event parameters as a child
 * element.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.Params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Fires an event of the topic to the subscribers, with the event parameters.
 */
@XmlRootElement(name = "fireEvent")
@XmlAccessorType(XmlAccessType.FIELD)
public class FireEventStepDefinition extends TestCaseStepDefinition {

	@XmlAttribute(required = true)
	private String topic;

	/**
	 * Preset, so getEventParams is not null when the XML has no eventParams element.
	 */
	private Params eventParams = new Params();

	public String getTopic() {
		return topic;
	}

	public Params getEventParams() {
		return eventParams;
	}
}
