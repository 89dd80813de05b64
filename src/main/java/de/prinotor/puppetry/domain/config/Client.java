/*
 * Client configuration bound to XML by field and to JSON by Jackson. It holds a label, the ids of
 * its client system, principal and workplace, and a list of terminals. Only createPersistentClient
 * assigns an id; the no-argument constructor leaves it null. The protected flag is excluded from
 * both XML and JSON.
 */
package de.prinotor.puppetry.domain.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.prinotor.puppetry.domain.IdGenerator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Client config definition: a mandant, client system and workplace with its terminals.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Client {

	/**
	 * Assigns a newly generated id to the given client and returns it.
	 */
	public static Client createPersistentClient(Client client) {
		// Overwrites any id already present, so calling it on a stored client gives that client a
		// new identity.
		client.id = IdGenerator.generateId();
		return client;
	}

	/**
	 * Required attribute with no setter: the id comes from the factory or from unmarshalling.
	 */
	@XmlAttribute(name = "id", required = true)
	protected String id;

	private String label;
	private String clientSystemId;
	private String principalId;
	private String workplaceId;

	/**
	 * Written as a terminals wrapper element holding one terminal element per entry. It starts as
	 * an empty list, so addTerminal works on a new client.
	 */
	@XmlElementWrapper
	@XmlElement(name = "terminal")
	private List<Terminal> terminals = new ArrayList<>();

	/**
	 * Marks shipped data that must not be changed; it is set on loading and not persisted.
	 */
	@JsonIgnore
	@XmlTransient
	private boolean isProtected;

	public Client() {
		// for JAXB
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getClientSystemId() {
		return clientSystemId;
	}

	public void setClientSystemId(String clientSystemId) {
		this.clientSystemId = clientSystemId;
	}

	public String getPrincipalId() {
		return principalId;
	}

	public void setPrincipalId(String principalId) {
		this.principalId = principalId;
	}

	public String getWorkplaceId() {
		return workplaceId;
	}

	public void setWorkplaceId(String workplaceId) {
		this.workplaceId = workplaceId;
	}

	public List<Terminal> getTerminals() {
		return terminals;
	}

	public void setTerminals(List<Terminal> terminals) {
		this.terminals = terminals;
	}

	public boolean addTerminal(Terminal terminal) {
		return terminals.add(terminal);
	}

	public boolean removeTerminal(Terminal terminal) {
		// Removes the first entry that equals the argument and returns false when none does.
		return terminals.remove(terminal);
	}

	/**
	 * JsonIgnore on the getter as well keeps Jackson from picking the flag up through this
	 * is-accessor.
	 */
	@JsonIgnore
	public boolean isProtected() {
		return isProtected;
	}

	public void setProtected(boolean aProtected) {
		isProtected = aProtected;
	}

	@Override
	public String toString() {
		// Shows id and label only.
		return "Client [id=" + id + ", label=" + label + "]";
	}
}
