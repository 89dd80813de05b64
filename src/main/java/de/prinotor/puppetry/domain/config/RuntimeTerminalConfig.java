/*
 * Keeps a terminal's changing state apart from its Terminal settings, linked by idRef. Plugged
 * cards are recorded only by card id, so a card must be looked up again, for example through
 * getCardById, before it can be used.
 */
package de.prinotor.puppetry.domain.config;

import de.prinotor.puppetry.domain.config.card.Card;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Runtime state of a terminal, bound to it by its id: connected or not, and the id of the card in
 * each slot.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RuntimeTerminalConfig {

	private String idRef;

	private boolean connected;

	private Map<Integer, String> cardBySlot = new HashMap<>();

	public String getIdRef() {
		return idRef;
	}

	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * The live map of slot number to card id.
	 */
	public Map<Integer, String> getCardBySlot() {
		return cardBySlot;
	}

	public void addCard(int slot, Card card) {
		// Putting a card into an occupied slot replaces the earlier id. The slot number is not
		// checked against the terminal's number of slots.
		cardBySlot.put(slot, card.getId());
	}

	/**
	 * @return true if the slot held a card
	 */
	public boolean removeCard(int slot) {
		// Also returns false when the slot was mapped to a null card id.
		return cardBySlot.remove(slot) != null;
	}
}
