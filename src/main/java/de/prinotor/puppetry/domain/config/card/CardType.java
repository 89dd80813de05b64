/*
 * Lists the card types, each with the name the services use and a card generation. Several types
 * share a name, so tryParse turns one name into a list. The package-private generation lets
 * CardVersion pick a type's versions.
 */
package de.prinotor.puppetry.domain.config.card;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulated card types. external() is the card type as the connector's services name it.
 */
public enum CardType {
	EHC("EGK", CardGeneration.G2),
	EHC_G21("EGK", CardGeneration.G21),
	EHC_G1P("EGK", CardGeneration.G1P),
	KVK("KVK", CardGeneration.G1P),
	SMCB("SMC-B", CardGeneration.G2),
	SMCB_G21("SMC-B", CardGeneration.G21),
	HBAX("HBAx", CardGeneration.G2),
	HBA_G21("HBA", CardGeneration.G21),
	HBA_VK_ZOD("ZOD_2.0", CardGeneration.G1P),
	HBA_VK_QSIG("HBA-qSig", CardGeneration.G1P),
	SMCKT("SMC-KT", CardGeneration.G2);

	/**
	 * The card generation a type belongs to; it decides the card's versions.
	 */
	enum CardGeneration {
		G1P, G2, G21
	}

	private final String external;
	private final CardGeneration generation;

	CardType(String external, CardGeneration generation) {
		this.external = external;
		this.generation = generation;
	}

	public String external() {
		return external;
	}

	CardGeneration getGeneration() {
		return generation;
	}

	/**
	 * The card types that the external card type name stands for. An empty or unknown name gives an
	 * empty list, which callers read as "any card type".
	 */
	public static List<CardType> tryParse(String external) {
		List<CardType> types = new ArrayList<>();
		if (external != null) {
			for (CardType type : values()) {
				// Matching is exact and case-sensitive and keeps declaration order: "EGK" gives
				// [EHC, EHC_G21, EHC_G1P], and "HBA" gives only HBA_G21 because HBAX is named
				// "HBAx". Each call returns a new list.
				if (type.external.equals(external)) {
					types.add(type);
				}
			}
		}
		return types;
	}
}
