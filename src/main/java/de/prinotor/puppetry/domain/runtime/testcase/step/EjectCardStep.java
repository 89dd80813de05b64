package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.EjectCardStepDefinition;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.Card;

/**
 * Running {@link EjectCardStepDefinition}: ejects a card.
 */
public class EjectCardStep extends TestCaseStep {

	public EjectCardStep(EjectCardStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public EjectCardStepDefinition getDefinition() {
		return (EjectCardStepDefinition) super.getDefinition();
	}

	public Client getClient() {
		return getDefinition().getClient();
	}

	public Terminal getTerminal() {
		return getDefinition().getTerminal();
	}

	public int getSlot() {
		return getDefinition().getSlot();
	}

	public Card getCard() {
		return getDefinition().getCard();
	}
}
