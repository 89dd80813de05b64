package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A step in which the tester uploads data (files) from the primary system.
 */
@XmlRootElement(name = "uploadData")
@XmlAccessorType(XmlAccessType.FIELD)
public class UploadDataStepDefinition extends TestCaseStepDefinition {
}
