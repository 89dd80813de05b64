package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A step in which the tester uploads data (files) from the primary system.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UploadDataStepDefinition extends TestCaseStepDefinition {
}
