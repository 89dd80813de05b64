package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.InsertCardStepDefinition;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.Card;

/**
 * Running {@link InsertCardStepDefinition}: plugs a card.
 */
public class InsertCardStep extends TestCaseStep {

	public InsertCardStep(InsertCardStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public InsertCardStepDefinition getDefinition() {
		return (InsertCardStepDefinition) super.getDefinition();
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
