/*
 * Adds slot and card to the client and terminal that TerminalStep reads, both taken from the
 * definition, so insert and eject steps share them. Its constructor hands a CardStepDefinition on
 * as a TerminalStepDefinition.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.testcase.step.CardStepDefinition;

/**
 * Running a {@link CardStepDefinition}: acts on the card in a slot of a terminal.
 */
public abstract class CardStep extends TerminalStep {

	protected CardStep(CardStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public CardStepDefinition getDefinition() {
		return (CardStepDefinition) super.getDefinition();
	}

	public int getSlot() {
		return getDefinition().getSlot();
	}

	public Card getCard() {
		return getDefinition().getCard();
	}
}
