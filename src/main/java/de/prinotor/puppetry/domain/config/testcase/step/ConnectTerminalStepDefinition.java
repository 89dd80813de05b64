/*
 * Binds the connectTerminal step, whose one boolean attribute chooses between connecting and
 * disconnecting the client's terminal.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Connects the client's terminal (state true) or disconnects it.
 */
@XmlRootElement(name = "connectTerminal")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectTerminalStepDefinition extends TerminalStepDefinition {

	/**
	 * A primitive, so a missing attribute reads as false, i.e. disconnect.
	 */
	@XmlAttribute(required = true)
	private boolean state;

	public boolean isState() {
		return state;
	}
}
