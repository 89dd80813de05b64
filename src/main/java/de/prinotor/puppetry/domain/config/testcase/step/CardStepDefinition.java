/*
 * Adds to a terminal step the slot and the card it works on, both as XML attributes; subclasses
 * such as the eject step supply the element name.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.helper.datasource.CardDataSourceAdapter;
import de.prinotor.puppetry.domain.resolver.CardAware;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A step on the card in a slot of the client's terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class CardStepDefinition extends TerminalStepDefinition implements CardAware {

	@XmlAttribute(required = true)
	private int slot;

	/**
	 * CardDataSourceAdapter turns the attribute text into a Card when the XML is read, and back
	 * into text when it is written.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(CardDataSourceAdapter.class)
	private Card card;

	public int getSlot() {
		return slot;
	}

	@Override
	public Card getCard() {
		return card;
	}
}
