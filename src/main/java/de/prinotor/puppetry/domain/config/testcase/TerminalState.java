/*
 * Holds one terminal's part of a client state as XML: terminalId and connected as attributes, plus
 * one card element per occupied slot. Cards are kept as a list of slot/card pairs that JAXB can
 * bind, and getCardsBySlot turns that list into a map on each call. addCard keeps at most one pair
 * per slot.
 */
package de.prinotor.puppetry.domain.config.testcase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The state of one terminal (by its id) within a {@link ClientState}: whether it is connected and
 * which card (by id) is plugged in which slot.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TerminalState {

	@XmlAttribute(name = "terminalId", required = true)
	private String terminalId;

	@XmlAttribute
	private boolean connected = true;

	@XmlElement(name = "card")
	private final List<SlotCard> cards = new ArrayList<>();

	public TerminalState() {
	}

	public TerminalState(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Plugs the card into the slot; a card already in that slot is replaced.
	 */
	public void addCard(Integer slot, String cardId) {
		// A null slot throws NullPointerException on unboxing, here or in the SlotCard
		// constructor. Example: with [1:A, 2:B], addCard(1, "X") leaves [2:B, 1:X].
		cards.removeIf(card -> card.slot == slot);
		cards.add(new SlotCard(slot, cardId));
	}

	/**
	 * @return the card ids by slot, in the order they were added
	 */
	public Map<Integer, String> getCardsBySlot() {
		// Built fresh from the list, so changing the map does not change the cards. If the XML
		// holds two cards for one slot, e.g. 1:A, 2:B, 1:C, the map becomes {1=C, 2=B}.
		Map<Integer, String> cardsBySlot = new LinkedHashMap<>();
		for (SlotCard card : cards) {
			cardsBySlot.put(card.slot, card.cardId);
		}
		return cardsBySlot;
	}

	public Collection<String> getCards() {
		return getCardsBySlot().values();
	}

	/**
	 * One plugged card: <code>&lt;card slot="1"&gt;cardId&lt;/card&gt;</code>.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class SlotCard {

		@XmlAttribute(required = true)
		private int slot;

		@XmlValue
		private String cardId;

		@SuppressWarnings("unused")
		SlotCard() {
		}

		SlotCard(int slot, String cardId) {
			this.slot = slot;
			this.cardId = cardId;
		}
	}
}
