/*
 * Maps the services' PIN type names to PIN constants per kind of card. Holder.of sorts card types
 * into insured, institution and professional cards, and by picks the first constant with that
 * holder and name. The second by turns an unknown name into connector error E4072 for a given
 * operation.
 */
package de.prinotor.puppetry.domain.config.card;

import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;

/**
 * The PINs of the simulated cards, each with the PIN type the connector's services name it by and
 * the cards that have it.
 */
public enum PINRef {
	EHC_BASIC("PIN.CH", Holder.INSURED),
	EHC_NFD("MRPIN.NFD", Holder.INSURED),
	EHC_NFD_READ("MRPIN.NFD_READ", Holder.INSURED),
	EHC_DPE("MRPIN.DPE", Holder.INSURED),
	EHC_DPE_READ("MRPIN.DPE_READ", Holder.INSURED),
	EHC_GDD("MRPIN.GDD", Holder.INSURED),
	EHC_OSE("MRPIN.OSE", Holder.INSURED),
	/** the AMTS PIN of a G2 card */
	EHC_AMTS_G2("MRPIN.AMTS", Holder.INSURED),
	/** the AMTS PIN of a G2.1 card */
	EHC_AMTS_G21("MRPIN.AMTS", Holder.INSURED),
	EHC_AMTS_REP("PIN.AMTS_REP", Holder.INSURED),
	SMC_BASIC("PIN.SMC", Holder.INSTITUTION),
	HBA_BASIC("PIN.CH", Holder.PROFESSIONAL),
	HBA_QES("PIN.QES", Holder.PROFESSIONAL);

	/**
	 * Which kind of card has a PIN.
	 */
	private enum Holder {
		INSURED, INSTITUTION, PROFESSIONAL;

		static Holder of(CardType cardType) {
			// SMC-KTs count as institution cards, so PIN.SMC resolves for them. Every type without
			// its own case, including the HBA types and any type added later, falls to
			// PROFESSIONAL. A null card type makes the switch throw a NullPointerException.
			switch (cardType) {
				case EHC:
				case EHC_G21:
				case EHC_G1P:
				case KVK:
					return INSURED;
				case SMCB:
				case SMCB_G21:
				case SMCKT:
					return INSTITUTION;
				default:
					return PROFESSIONAL;
			}
		}
	}

	private final String pinTyp;
	private final Holder holder;

	PINRef(String pinTyp, Holder holder) {
		this.pinTyp = pinTyp;
		this.holder = holder;
	}

	/**
	 * The PIN type as the connector's services name it.
	 */
	public String getPinTyp() {
		return pinTyp;
	}

	/**
	 * The PIN of a card of the given type that the PIN type names; the AMTS PIN differs between
	 * G2 and G2.1 cards.
	 *
	 * @throws IllegalArgumentException if cards of this type have no such PIN
	 */
	public static PINRef by(String pinTyp, CardType cardType) {
		Holder holder = Holder.of(cardType);
		for (PINRef ref : values()) {
			// The holder check separates the PIN.CH of an insured card (EHC_BASIC) from that of an
			// HBA (HBA_BASIC). MRPIN.AMTS first matches EHC_AMTS_G2, which is declared earlier,
			// and is swapped to EHC_AMTS_G21 only for EHC_G21, so EHC and EHC_G1P keep the G2
			// constant. A null PIN type matches nothing and ends in the IllegalArgumentException.
			if (ref.holder == holder && ref.pinTyp.equals(pinTyp)) {
				if (ref == EHC_AMTS_G2 && cardType == CardType.EHC_G21) {
					return EHC_AMTS_G21;
				}
				return ref;
			}
		}
		throw new IllegalArgumentException("Unknown PIN type " + pinTyp + " for card type " + cardType);
	}

	/**
	 * As {@link #by(String, CardType)}, for a PIN type a client system passed to the given
	 * operation.
	 *
	 * @throws ConnectorException E4072 (invalid PIN reference) if cards of this type have no such
	 *             PIN
	 */
	public static PINRef by(String pinTyp, CardType cardType, ConMethod method) throws ConnectorException {
		try {
			return by(pinTyp, cardType);
		} catch (IllegalArgumentException e) {
			// The message is the operation name, a colon and the IllegalArgumentException's
			// message; the caught exception is not attached as a cause.
			throw new ConnectorException(ConError.E4072_INVALID_CARD_PIN_REF,
					method.getName() + ": " + e.getMessage());
		}
	}
}
