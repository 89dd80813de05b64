/*
 * Holds the eight version fields a card reports. They are either bound by JAXB field access or
 * built by getCardVersionForType from the generation of a card type. The private constructor
 * spreads three inputs over the eight fields, and toString renders them as name=value pairs.
 */
package de.prinotor.puppetry.domain.config.card;

import de.prinotor.puppetry.domain.config.Version;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The versions a card reports in its card info (COS, object system, data structures, ...).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardVersion {

	private Version atrVersion;
	private Version cardPTPersVersion;
	private Version cosVersion;
	private Version dataStructureVersion;
	private Version gdoVersion;
	private Version keyInfoVersion;
	private Version loggingVersion;
	private Version objectSystemVersion;

	public CardVersion() {
		// for JAXB
	}

	/**
	 * The structure version fills six fields, so the ATR, CardPTPers, data structure, GDO, key
	 * info and logging versions are always equal for a card built here. The six fields share one
	 * Version object, which has no setters.
	 */
	private CardVersion(Version cosVersion, Version objectSystemVersion, Version structureVersion) {
		this.atrVersion = structureVersion;
		this.cardPTPersVersion = structureVersion;
		this.cosVersion = cosVersion;
		this.dataStructureVersion = structureVersion;
		this.gdoVersion = structureVersion;
		this.keyInfoVersion = structureVersion;
		this.loggingVersion = structureVersion;
		this.objectSystemVersion = objectSystemVersion;
	}

	/**
	 * The versions of a new card of the given type, by its generation.
	 */
	public static CardVersion getCardVersionForType(CardType cardType) {
		// G1P gives COS and object system 3.0.0 with 1.0.0 for the rest, G21 gives 4.5.0 with
		// 1.1.0, and G2 falls through to the default, 4.0.0 with 1.0.0. For example, the SMCKT
		// type (G2) reports COSVersion=4.0.0. A null card type throws a NullPointerException at
		// getGeneration.
		switch (cardType.getGeneration()) {
			case G1P:
				return new CardVersion(new Version(3, 0, 0), new Version(3, 0, 0), new Version(1, 0, 0));
			case G21:
				return new CardVersion(new Version(4, 5, 0), new Version(4, 5, 0), new Version(1, 1, 0));
			default:
				return new CardVersion(new Version(4, 0, 0), new Version(4, 0, 0), new Version(1, 0, 0));
		}
	}

	public Version getAtrVersion() {
		return atrVersion;
	}

	public Version getCardPTPersVersion() {
		return cardPTPersVersion;
	}

	public Version getCosVersion() {
		return cosVersion;
	}

	public Version getDataStructureVersion() {
		return dataStructureVersion;
	}

	public Version getGdoVersion() {
		return gdoVersion;
	}

	public Version getKeyInfoVersion() {
		return keyInfoVersion;
	}

	public Version getLoggingVersion() {
		return loggingVersion;
	}

	public Version getObjectSystemVersion() {
		return objectSystemVersion;
	}

	/**
	 * The versions by the names GetCards gives them, e.g. "ATRVersion=1.1.0, ..., ObjectSystemVersion=4.5.0".
	 */
	@Override
	public String toString() {
		// Unset fields, as in a JAXB-created instance without elements, print as "null".
		return "ATRVersion=" + atrVersion + ", CardPTPersVersion=" + cardPTPersVersion + ", COSVersion=" + cosVersion
				+ ", DataStructureVersion=" + dataStructureVersion + ", GDOVersion=" + gdoVersion + ", KeyInfoVersion="
				+ keyInfoVersion + ", LoggingVersion=" + loggingVersion + ", ObjectSystemVersion=" + objectSystemVersion;
	}
}
