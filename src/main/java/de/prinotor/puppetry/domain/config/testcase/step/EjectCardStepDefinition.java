package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ejects the card from the slot of the client's terminal.
 */
@XmlRootElement(name = "ejectCard")
@XmlAccessorType(XmlAccessType.FIELD)
public class EjectCardStepDefinition extends CardStepDefinition {
}
