/*
 * Adds the SMTP answer behaviour to the shared account fields.
 */
package de.prinotor.puppetry.domain.config.card.komle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The SMTP account of a card with the simulated answer of the mail server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SMTPAccount extends AbstractAccount {

	/**
	 * Starts as ERFOLGSFALL, so a missing element yields the success reply. JAXB stores the
	 * constant name.
	 */
	private SMTPAntwortverhalten antwortverhalten = SMTPAntwortverhalten.ERFOLGSFALL;

	public SMTPAntwortverhalten getAntwortverhalten() {
		return antwortverhalten;
	}

	public void setAntwortverhalten(SMTPAntwortverhalten antwortverhalten) {
		this.antwortverhalten = antwortverhalten;
	}
}
