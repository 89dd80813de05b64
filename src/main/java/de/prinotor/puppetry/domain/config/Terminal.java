/*
 * Describes a card terminal as a JAXB and Jackson bean. The id has no setter: it gets its value
 * from createPersistentTerminal, the copy constructor or the XML attribute. The protected copy
 * constructor copies every field, including the isProtected flag that neither XML nor JSON
 * carries, so a subclass wrapping a terminal keeps that flag. The SMC-KT is shared by reference
 * between a terminal and its copies, so a change to it shows in both.
 */
package de.prinotor.puppetry.domain.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.prinotor.puppetry.domain.IdGenerator;
import de.prinotor.puppetry.domain.config.card.SMCKT;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A card terminal of a client, with its SMC-KT. Read from JSON, it ignores what the REST interface
 * adds when it returns the terminal (its validation results, its connection).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Terminal {

	public static final int DEFAULT_NUMBER_OF_SLOTS = 4;

	/**
	 * Overwrites whatever id the terminal had, for example one sent in JSON, with a freshly
	 * generated id. It returns the same object, not a copy, so the caller's reference is changed
	 * as well.
	 */
	public static Terminal createPersistentTerminal(Terminal terminal) {
		terminal.id = IdGenerator.generateId();
		return terminal;
	}

	/**
	 * Marked as required in the XML schema that JAXB derives from this class.
	 */
	@XmlAttribute(name = "id", required = true)
	protected String id;

	private String ctId;
	private String name;
	private String macAddress;
	private String ipv4Address;
	private String ipv6Address;
	/**
	 * Starts at DEFAULT_NUMBER_OF_SLOTS (4). The setter accepts any int, including zero or
	 * negative values.
	 */
	private int numberOfSlots = DEFAULT_NUMBER_OF_SLOTS;
	/**
	 * A physical terminal, as reported in its terminal info.
	 */
	private boolean physical = true;
	/**
	 * A local terminal is reachable only from the workplaces of its clients.
	 */
	private boolean local;
	private SMCKT smcKT;

	/**
	 * Excluded from both XML and JSON, so it is false after every load unless it is set again.
	 */
	@JsonIgnore
	@XmlTransient
	private boolean isProtected;

	public Terminal() {
		// for JAXB
	}

	/**
	 * A copy that shares the SMC-KT; used by the subclasses that add validation results.
	 */
	protected Terminal(Terminal terminal) {
		this.id = terminal.id;
		this.ctId = terminal.ctId;
		this.name = terminal.name;
		this.macAddress = terminal.macAddress;
		this.ipv4Address = terminal.ipv4Address;
		this.ipv6Address = terminal.ipv6Address;
		this.numberOfSlots = terminal.numberOfSlots;
		this.physical = terminal.physical;
		this.local = terminal.local;
		this.smcKT = terminal.smcKT;
		this.isProtected = terminal.isProtected;
	}

	public String getId() {
		return id;
	}

	public String getCtId() {
		return ctId;
	}

	public void setCtId(String ctId) {
		this.ctId = ctId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getIpv4Address() {
		return ipv4Address;
	}

	public void setIpv4Address(String ipv4Address) {
		this.ipv4Address = ipv4Address;
	}

	public String getIpv6Address() {
		return ipv6Address;
	}

	public void setIpv6Address(String ipv6Address) {
		this.ipv6Address = ipv6Address;
	}

	public int getNumberOfSlots() {
		return numberOfSlots;
	}

	public void setNumberOfSlots(int numberOfSlots) {
		this.numberOfSlots = numberOfSlots;
	}

	public boolean isPhysical() {
		return physical;
	}

	public void setPhysical(boolean physical) {
		this.physical = physical;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public SMCKT getSmcKT() {
		return smcKT;
	}

	public void setSmcKT(SMCKT smcKT) {
		this.smcKT = smcKT;
	}

	@JsonIgnore
	public boolean isProtected() {
		return isProtected;
	}

	public void setProtected(boolean aProtected) {
		isProtected = aProtected;
	}

	/**
	 * Shows only id and ctId, for example "Terminal [id=..., ctId=...]"; all other fields are left
	 * out.
	 */
	@Override
	public String toString() {
		return "Terminal [id=" + id + ", ctId=" + ctId + "]";
	}
}
