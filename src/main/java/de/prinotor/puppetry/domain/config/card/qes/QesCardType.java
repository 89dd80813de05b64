/*
 * Tags simulated answers with the kind of card they fit; ANY fits every card.
 */
package de.prinotor.puppetry.domain.config.card.qes;

/**
 * The kind of card a simulated answer fits.
 */
public enum QesCardType {
	ANY, HBA, SMCB
}
