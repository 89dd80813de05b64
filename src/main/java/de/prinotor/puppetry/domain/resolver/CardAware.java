/*
 * Lets callers get the card from any object offering one.
 */
package de.prinotor.puppetry.domain.resolver;

import de.prinotor.puppetry.domain.config.card.Card;

/**
 * Something that refers to a card, e.g. a test case step.
 */
public interface CardAware {

	Card getCard();
}
