/*
 * Wraps a configured card for the time it sits in a terminal slot and keeps the runtime state a
 * real card would hold. Status, enabled flag and retry counter of each PIN live in maps seeded
 * from the card's initial PIN list, with defaults for PINs not listed; all PIN methods synchronize
 * on the instance. Type checks compare the configured card type with fixed type sets. Document
 * getters and setters go through read and write, which hold a separate lock and work only on an
 * eGK.
 */
package de.prinotor.puppetry.domain.runtime;

import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.InitialPinStatus;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.amts.AMTS;
import de.prinotor.puppetry.domain.config.card.nfd.DPEDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDDetail;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A card plugged into a terminal slot: its card handle, the state of its PINs while plugged, and
 * access to the documents stored on it. Plugging the card again gives a new handle and the PINs'
 * initial state.
 */
public class PluggedCard {

    /**
     * Tries a PIN has before it is blocked.
     */
    public static final int PIN_TRIES = 3;

    /**
     * A card without a type is in none of these sets, since EnumSet.contains gives false for null,
     * so every is-check below is false for it.
     */
    private static final Set<CardType> EHC_TYPES = EnumSet.of(CardType.EHC, CardType.EHC_G21, CardType.EHC_G1P);
    private static final Set<CardType> SMCB_TYPES = EnumSet.of(CardType.SMCB, CardType.SMCB_G21);
    private static final Set<CardType> HBAX_TYPES = EnumSet.of(CardType.HBAX, CardType.HBA_G21);
    /**
     * Contains both HBAX_TYPES plus the two VK variants, so every card for which isHBAX is true
     * also counts as isHBA.
     */
    private static final Set<CardType> HBA_TYPES = EnumSet.of(CardType.HBAX, CardType.HBA_G21, CardType.HBA_VK_ZOD,
            CardType.HBA_VK_QSIG);

    private final Card card;
    private final String ctId;
    private final int slotId;
    private final String cardHandle = UUID.randomUUID().toString();
    private final Date insertTime = new Date();
    /**
     * These maps hold only values that were set; a missing entry reads as NO_ERROR, as enabled,
     * and as PIN_TRIES tries left through getOrDefault.
     */
    private final Map<PINRef, PINStatus> pinStatus = new EnumMap<>(PINRef.class);
    private final Map<PINRef, Boolean> pinEnabled = new EnumMap<>(PINRef.class);
    private final Map<PINRef, Integer> pinRetryCounter = new EnumMap<>(PINRef.class);

    /**
     * Accesses to the card's documents are exclusive, as on a real card.
     */
    private final ReentrantLock access = new ReentrantLock();

    public PluggedCard(Card card, String ctId, int slotId) {
        this.card = card;
        this.ctId = ctId;
        this.slotId = slotId;
        // Without an initial PIN list the maps stay empty and every PIN reads its defaults; a PIN
        // listed twice keeps the values of its last entry. Retry counters are never seeded here,
        // so every PIN starts with PIN_TRIES.
        if (card.getInitialPinStatusList() != null) {
            for (InitialPinStatus initial : card.getInitialPinStatusList()) {
                pinStatus.put(initial.getPinRef(), initial.getPinStatus());
                pinEnabled.put(initial.getPinRef(), initial.isMrpinActive());
            }
        }
    }

    public Card getCard() {
        return card;
    }

    public String getCtId() {
        return ctId;
    }

    public int getSlotId() {
        return slotId;
    }

    public String getCardHandle() {
        return cardHandle;
    }

    public Date getInsertTime() {
        return insertTime;
    }

    // ######### Card type #########

    public boolean isKnown() {
        return card.getCardType() != null;
    }

    public boolean isEHC() {
        return EHC_TYPES.contains(card.getCardType());
    }

    public boolean isKVK() {
        return card.getCardType() == CardType.KVK;
    }

    public boolean isSMCB() {
        return SMCB_TYPES.contains(card.getCardType());
    }

    public boolean isHBA() {
        return HBA_TYPES.contains(card.getCardType());
    }

    /**
     * @return whether the card is a health professional's card of generation 2 or later
     */
    public boolean isHBAX() {
        return HBAX_TYPES.contains(card.getCardType());
    }

    /**
     * @return the card as insured person's card (eGK or KVK), or null
     */
    public EHC getEHC() {
        // Goes by the object's class, unlike isEHC, which goes by the configured type.
        return card instanceof EHC ? (EHC) card : null;
    }

    /**
     * @return the card as institution's card, or null
     */
    public SMCB getSMCB() {
        // Casts only when the type is in SMCB_TYPES; any other type gives null even if the object
        // is an SMCB.
        return isSMCB() ? (SMCB) card : null;
    }

    /**
     * @return the card as health professional's card, or null
     */
    public SMCB getHBA() {
        return isHBA() ? (SMCB) card : null;
    }

    public SMCB getHBAOrSMCB() {
        // Goes by class alone, so it gives the card for every type whose object is an SMCB,
        // including an object without a type.
        return card instanceof SMCB ? (SMCB) card : null;
    }

    // ######### PINs #########

    /**
     * @return the PIN the card holder identifies with
     */
    public PINRef getBasicPINRef() {
        // Example: a KVK gives EHC_BASIC, an HBA_VK_QSIG card gives HBA_BASIC, and an SMC-B as
        // well as a card of any other or no type falls through to SMC_BASIC.
        if (isEHC() || isKVK()) {
            return PINRef.EHC_BASIC;
        } else if (isHBA()) {
            return PINRef.HBA_BASIC;
        }
        return PINRef.SMC_BASIC;
    }

    /**
     * @return the PIN's status; a PIN the card configures no state for is verifiable
     */
    public synchronized PINStatus getPinStatus(PINRef pinRef) {
        return pinStatus.getOrDefault(pinRef, PINStatus.NO_ERROR);
    }

    public synchronized void setPinStatus(PINRef pinRef, PINStatus status) {
        pinStatus.put(pinRef, status);
    }

    public synchronized boolean isPinEnabled(PINRef pinRef) {
        return pinEnabled.getOrDefault(pinRef, Boolean.TRUE);
    }

    public synchronized void setPinEnabled(PINRef pinRef, boolean enabled) {
        pinEnabled.put(pinRef, enabled);
    }

    public synchronized int getPinRetryCounter(PINRef pinRef) {
        return pinRetryCounter.getOrDefault(pinRef, PIN_TRIES);
    }

    /**
     * Uses up one try of the PIN.
     *
     * @return the tries left
     */
    public synchronized int decreasePinRetryCounter(PINRef pinRef) {
        // Counts down from the current value, PIN_TRIES by default, and stops at 0: starting from
        // 3 the calls return 2, 1, 0, then 0 again.
        final int left = Math.max(0, getPinRetryCounter(pinRef) - 1);
        pinRetryCounter.put(pinRef, left);
        return left;
    }

    public synchronized void resetPinRetryCounter(PINRef pinRef) {
        // Removes the entry rather than storing PIN_TRIES, so the counter reads as PIN_TRIES again
        // through the default.
        pinRetryCounter.remove(pinRef);
    }

    // ######### Documents on the card #########

    @JsonIgnore
    public byte[] getConsentData() throws InterruptedException, ControllerException {
        // Null when the eGK has no AMTS part or no consent dataset; a card that is no eGK raises
        // ControllerException through requireEHC.
        return read(ehc -> ehc.getAmts() != null ? ehc.getAmts().getXmlEinwilligung() : null);
    }

    public void setConsentData(byte[] data) throws InterruptedException, ControllerException {
        // Writes into the consent dataset of the AMTS part, creating the dataset if absent; fails
        // when the card has no AMTS part at all.
        write(EHC::getAmts, AMTS::getXmlEinwilligung, AMTS::setXmlEinwilligung, data);
    }

    @JsonIgnore
    public byte[] getMpData() throws InterruptedException, ControllerException {
        return read(ehc -> ehc.getAmts() != null ? ehc.getAmts().getXmldata() : null);
    }

    public void setMpData(byte[] data) throws InterruptedException, ControllerException {
        write(EHC::getAmts, AMTS::getXmldata, AMTS::setXmldata, data);
    }

    @JsonIgnore
    public byte[] getDpeData() throws InterruptedException, ControllerException {
        return read(ehc -> ehc.getNfdm() != null && ehc.getNfdm().getDpeDetails() != null
                ? ehc.getNfdm().getDpeDetails().getXmldata() : null);
    }

    public void setDpeData(byte[] data) throws InterruptedException, ControllerException {
        // The detail function gives null when there is no NFDM part, so write reports that the
        // card has no place for the document instead of creating one.
        write(ehc -> ehc.getNfdm() != null ? ehc.getNfdm().getDpeDetails() : null, DPEDetail::getXmldata,
                DPEDetail::setXmldata, data);
    }

    @JsonIgnore
    public byte[] getNfdData() throws InterruptedException, ControllerException {
        return read(ehc -> ehc.getNfdm() != null && ehc.getNfdm().getNfdDetails() != null
                ? ehc.getNfdm().getNfdDetails().getXmldata() : null);
    }

    public void setNfdData(byte[] data) throws InterruptedException, ControllerException {
        write(ehc -> ehc.getNfdm() != null ? ehc.getNfdm().getNfdDetails() : null, NFDDetail::getXmldata,
                NFDDetail::setXmldata, data);
    }

    private byte[] read(Function<EHC, XMLDataset> document) throws InterruptedException, ControllerException {
        // lockInterruptibly lets a thread waiting for another access give up when interrupted,
        // surfacing as InterruptedException; the lock is taken before the try, so the unlock in
        // finally runs only when it was acquired.
        access.lockInterruptibly();
        try {
            final XMLDataset dataset = document.apply(requireEHC());
            return dataset != null ? dataset.getRowData() : null;
        } finally {
            access.unlock();
        }
    }

    /**
     * Stores the document in the dataset of the card's application detail; a detail without a
     * dataset (as the services' defaults for cards without configuration give it) gets a new one.
     */
    private <D> void write(Function<EHC, D> detail, Function<D, XMLDataset> document, BiConsumer<D, XMLDataset> place,
            byte[] data) throws InterruptedException, ControllerException {
        access.lockInterruptibly();
        try {
            final D owner = detail.apply(requireEHC());
            if (owner == null) {
                throw new ControllerException(new IllegalStateException(
                        "The card " + card.getIccsn() + " has no place for this document"));
            }
            if (document.apply(owner) == null) {
                place.accept(owner, new XMLDataset());
            }
            // Reads the dataset back through the getter after placing it, so the data goes into
            // the instance the detail actually holds.
            final XMLDataset dataset = document.apply(owner);
            dataset.setRowData(data);
            // The override flag follows the data: storing bytes sets it, storing null clears both
            // the data and the flag.
            dataset.setOverride(data != null);
        } finally {
            access.unlock();
        }
    }

    /**
     * Shared guard of read and write, called while the lock is held; the message names the card by
     * its ICCSN.
     */
    private EHC requireEHC() throws ControllerException {
        final EHC ehc = getEHC();
        if (ehc == null) {
            throw new ControllerException(new IllegalStateException("The card " + card.getIccsn() + " is no eGK"));
        }
        return ehc;
    }
}
