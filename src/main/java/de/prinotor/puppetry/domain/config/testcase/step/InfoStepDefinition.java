package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A step that only informs the tester, e.g. what to do in the primary system.
 */
@XmlRootElement(name = "info")
@XmlAccessorType(XmlAccessType.FIELD)
public class InfoStepDefinition extends TestCaseStepDefinition {
}
