/*
 * Defines what every simulated card exposes, from identity and type to certificate expiry and
 * initial PIN states. SMCKT implements it and returns null or an empty list for the insured id,
 * the admission and the PIN list.
 */
package de.prinotor.puppetry.domain.config.card;

import java.util.Date;
import java.util.List;

/**
 * A simulated smart card that can be plugged into a terminal slot.
 */
public interface Card {

	String getId();

	String getLabel();

	String getIccsn();

	String getCardHolderName();

	CardType getCardType();

	CardVersion getCardVersion();

	Date getCertExpirationDate();

	/**
	 * The insured person's id; null for cards other than an insured's card.
	 */
	String getInsuredId();

	Admission getAdmission();

	/**
	 * The state every PIN of the card starts with when the card is plugged.
	 */
	List<InitialPinStatus> getInitialPinStatusList();
}
