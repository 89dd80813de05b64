package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Plugs the card into the slot of the client's terminal.
 */
@XmlRootElement(name = "insertCard")
@XmlAccessorType(XmlAccessType.FIELD)
public class InsertCardStepDefinition extends CardStepDefinition {
}
