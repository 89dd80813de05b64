package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.helper.datasource.CardDataSourceAdapter;
import de.prinotor.puppetry.domain.helper.datasource.ClientDataSourceAdapter;
import de.prinotor.puppetry.domain.helper.datasource.TerminalDataSourceAdapter;
import de.prinotor.puppetry.domain.resolver.CardAware;
import de.prinotor.puppetry.domain.resolver.ClientAware;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A step on the card in a slot of the client's terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class CardStepDefinition extends TestCaseStepDefinition implements ClientAware, CardAware {

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(ClientDataSourceAdapter.class)
	private Client client;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(TerminalDataSourceAdapter.class)
	private Terminal terminal;

	@XmlAttribute(required = true)
	private int slot;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(CardDataSourceAdapter.class)
	private Card card;

	@Override
	public Client getClient() {
		return client;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	public int getSlot() {
		return slot;
	}

	@Override
	public Card getCard() {
		return card;
	}
}
