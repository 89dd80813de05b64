/*
 * Adds the POP3 answer behaviour to the shared account fields.
 */
package de.prinotor.puppetry.domain.config.card.komle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The POP3 account of a card with the simulated answer of the mail server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class POP3Account extends AbstractAccount {

	/**
	 * Starts as ERFOLGSFALL, so a configuration without this element gets the success answer. JAXB
	 * writes the constant name here, not its label.
	 */
	private POP3Antwortverhalten antwortverhalten = POP3Antwortverhalten.ERFOLGSFALL;

	public POP3Antwortverhalten getAntwortverhalten() {
		return antwortverhalten;
	}

	public void setAntwortverhalten(POP3Antwortverhalten antwortverhalten) {
		this.antwortverhalten = antwortverhalten;
	}
}
