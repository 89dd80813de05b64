/*
 * Binds the sdsStatus step element; its required sdsStatus attribute is unmarshalled as an
 * SDSStatus value and returned by getSdsStatus.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.sds.SDSStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sets the status of the connector's service directory.
 */
@XmlRootElement(name = "sdsStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class SdsStatusStepDefinition extends TestCaseStepDefinition {

	/**
	 * Stays null when the attribute is missing, since this is not a primitive field.
	 */
	@XmlAttribute(required = true)
	private SDSStatus sdsStatus;

	public SDSStatus getSdsStatus() {
		return sdsStatus;
	}
}
