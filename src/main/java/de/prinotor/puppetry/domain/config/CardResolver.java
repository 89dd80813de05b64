/*
 * Single-method lookup from a card id to a Card.
 */
package de.prinotor.puppetry.domain.config;

import de.prinotor.puppetry.domain.config.card.Card;

/**
 * Finds a configured card by its id.
 */
public interface CardResolver {

	Card getCardById(String id);
}
