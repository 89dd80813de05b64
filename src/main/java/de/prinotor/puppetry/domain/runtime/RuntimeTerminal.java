/*
 * Tracks which cards sit in which slots of one terminal, backed by a RuntimeTerminalConfig that
 * stores a card id per slot. The constructor resolves each stored id through the CardResolver and
 * skips ids it cannot resolve. Lookups by handle, ICCSN or findCardBySlot answer empty while the
 * runtime config is not connected, but getCardBySlot ignores that flag. Slot 4 holds the
 * terminal's own SMC-KT card, which getCards adds lazily; the add and remove methods never change
 * slot 4.
 */
package de.prinotor.puppetry.domain.runtime;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.puppetry.domain.config.CardResolver;
import de.prinotor.puppetry.domain.config.RuntimeTerminalConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.SMCKT;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class RuntimeTerminal {

    /**
     * Slot taken by the terminal's SMC-KT card; addCard, removeCard and removeAllCards leave it
     * untouched.
     */
    public static final int SMC_KT_SLOT = 4;

    private final Terminal terminalConfig;
    private final RuntimeTerminalConfig runtimeConfig;
    /**
     * In-memory slot-to-card map kept in step with the card ids stored in runtimeConfig.
     */
    private final Map<Integer, PluggedCard> cardsBySlot;

    public RuntimeTerminal(Terminal terminalConfig, RuntimeTerminalConfig runtimeConfig, CardResolver cardResolver) {
        this.terminalConfig = terminalConfig;
        this.runtimeConfig = runtimeConfig;

        this.cardsBySlot = new HashMap<>();

        Map<Integer, String> cardsRuntimeConfig = runtimeConfig.getCardBySlot();

        for (int slot : cardsRuntimeConfig.keySet()) {
            // An id the resolver cannot map (null result) is left out of memory but stays in the
            // runtime config.
            Card card = cardResolver.getCardById(cardsRuntimeConfig.get(slot));

            if (card != null) {
                cardsBySlot.put(slot, new PluggedCard(card, terminalConfig.getCtId(), slot));
            }
        }
    }

    public Terminal getTerminalConfig() {
        return terminalConfig;
    }

    public RuntimeTerminalConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    /**
     * While connected, the SMC-KT card is put into slot 4 if the terminal has one and the slot is
     * free, and it stays in the map afterwards. Until that has happened, the handle and ICCSN
     * finders cannot see it. While disconnected, a new empty map is returned on each call.
     */
    public Map<Integer, PluggedCard> getCards() {
        if (runtimeConfig.isConnected()) {
            SMCKT smcKT = terminalConfig.getSmcKT();

            if (smcKT != null && !cardsBySlot.containsKey(SMC_KT_SLOT)) {
                cardsBySlot.put(SMC_KT_SLOT, new PluggedCard(smcKT, terminalConfig.getCtId(), SMC_KT_SLOT));
            }

            return Collections.unmodifiableMap(cardsBySlot);
        } else {
            return new HashMap<>();
        }
    }

    public Optional<PluggedCard> findCardByHandle(String cardHandle) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(cardHandle);

        if (runtimeConfig.isConnected()) {

            return cardsBySlot.values().parallelStream()
                    .filter(card -> cardHandle.equals(card.getCardHandle()))
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    public Optional<PluggedCard> findCardByICCSN(String iccsn) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(iccsn);

        if (runtimeConfig.isConnected()) {

            return cardsBySlot.values().parallelStream()
                    .filter(card -> iccsn.equals(card.getCard().getIccsn()))
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    /**
     * Ignores the connection state, unlike findCardBySlot, which answers empty while disconnected.
     */
    public Optional<PluggedCard> getCardBySlot(int slot) {
        return Optional.ofNullable(cardsBySlot.get(slot));
    }

    public Optional<PluggedCard> findCardBySlot(int slot) {
        if (runtimeConfig.isConnected()) {
            return getCardBySlot(slot);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Slot 4 is refused, giving an empty result with nothing stored. Any other slot is first
     * recorded in the runtime config, then a new PluggedCard for this terminal's ctId replaces
     * whatever the slot held.
     */
    public Optional<PluggedCard> addCard(int slot, Card card) {
        PluggedCard pluggedCard = null;

        if (SMC_KT_SLOT != slot) {
            runtimeConfig.addCard(slot, card);
            pluggedCard = new PluggedCard(card, getTerminalConfig().getCtId(), slot);
            cardsBySlot.put(slot, pluggedCard);
        }

        return Optional.ofNullable(pluggedCard);
    }

    /**
     * For slot 4 nothing is stored, yet the passed card is still returned, so a present result
     * here does not prove the card was stored.
     */
    public Optional<PluggedCard> addCard(int slot, PluggedCard card) {

        if (SMC_KT_SLOT != slot) {
            runtimeConfig.addCard(slot, card.getCard());
            cardsBySlot.put(slot, card);
        }

        return Optional.ofNullable(card);
    }

    /**
     * The in-memory entry is dropped only when the runtime config reports that it removed the
     * slot; slot 4 always gives empty.
     */
    public Optional<PluggedCard> removeCard(int slot) {

        PluggedCard pluggedCard = null;

        if (SMC_KT_SLOT != slot) {
            if (runtimeConfig.removeCard(slot)) {
                pluggedCard = cardsBySlot.remove(slot);
            }
        }

        return Optional.ofNullable(pluggedCard);
    }

    public void removeAllCards() {
        // Iterates a copy of the keys so that entries can be removed from the map during the loop;
        // the SMC-KT card in slot 4 is kept.
        Set<Integer> slotList = new HashSet<>();
        slotList.addAll(cardsBySlot.keySet());

        for (int slot : slotList) {
            if (SMC_KT_SLOT != slot) {

                if (runtimeConfig.removeCard(slot)) {
                    cardsBySlot.remove(slot);
                }
            }
        }

    }

}
