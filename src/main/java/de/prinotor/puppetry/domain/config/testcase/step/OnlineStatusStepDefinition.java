/*
 * Binds the onlineStatus step element; JAXB writes the online attribute straight into the private
 * field, and isOnline reports it.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Puts the connector online or offline.
 */
@XmlRootElement(name = "onlineStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class OnlineStatusStepDefinition extends TestCaseStepDefinition {

	/**
	 * A primitive, so it reads false until the attribute sets it.
	 */
	@XmlAttribute(required = true)
	private boolean online;

	public boolean isOnline() {
		return online;
	}
}
