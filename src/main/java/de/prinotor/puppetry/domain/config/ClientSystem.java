/*
 * Client system configuration bound to XML by field. Its id is fixed by one of two factories: one
 * generates a random id, the other uses STANDARD_ID, which isStandard recognises. Authentication
 * data is created on first read if absent, so its getter never returns null. Like Client, it
 * carries a protected flag that is neither written to XML nor read back.
 */
package de.prinotor.puppetry.domain.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.prinotor.puppetry.domain.IdGenerator;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A client system with the authentication data its clients use towards the connector.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientSystem {

	/**
	 * Id of the standard client system, which carries the connector's default authentication data.
	 */
	public static final String STANDARD_ID = "00000000-0000-0000-0000-000000000000";

	/**
	 * All fields other than the generated id keep their defaults.
	 */
	public static ClientSystem createPersistentClientSystem() {
		ClientSystem clientSystem = new ClientSystem();
		clientSystem.id = IdGenerator.generateId();
		return clientSystem;
	}

	/**
	 * Each call returns a distinct object with the same id, and isStandard is true for all of
	 * them.
	 */
	public static ClientSystem createStandardClientSystem() {
		ClientSystem clientSystem = new ClientSystem();
		clientSystem.id = STANDARD_ID;
		return clientSystem;
	}

	@XmlAttribute(name = "id", required = true)
	protected String id;

	private String clientSystemId;
	private String description;
	/**
	 * When set, the client system's own authentication data replaces the connector's default.
	 */
	private boolean authenticationDataOverride;
	/**
	 * Null after unmarshalling when the XML has no such element, until getAuthenticationData fills
	 * it.
	 */
	private AuthenticationData authenticationData;

	@JsonIgnore
	@XmlTransient
	private boolean isProtected;

	public ClientSystem() {
		// for JAXB
	}

	public String getId() {
		return id;
	}

	public String getClientSystemId() {
		return clientSystemId;
	}

	public void setClientSystemId(String clientSystemId) {
		this.clientSystemId = clientSystemId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isAuthenticationDataOverride() {
		return authenticationDataOverride;
	}

	public void setAuthenticationDataOverride(boolean authenticationDataOverride) {
		this.authenticationDataOverride = authenticationDataOverride;
	}

	/**
	 * Never null: a missing one is created empty.
	 */
	public AuthenticationData getAuthenticationData() {
		// Creation on read changes the object, so a system once read is later marshalled with an
		// empty AuthenticationData instead of none.
		if (authenticationData == null) {
			authenticationData = new AuthenticationData();
		}
		return authenticationData;
	}

	public void setAuthenticationData(AuthenticationData authenticationData) {
		this.authenticationData = authenticationData;
	}

	public boolean isStandard() {
		// Compares by id only; called on the constant, it returns false for a null id instead of
		// throwing.
		return STANDARD_ID.equals(id);
	}

	public boolean isProtected() {
		return isProtected;
	}

	public void setProtected(boolean aProtected) {
		isProtected = aProtected;
	}

	@Override
	public String toString() {
		// Shows the two ids only, leaving out description and authentication data.
		return "ClientSystem [id=" + id + ", clientSystemId=" + clientSystemId + "]";
	}
}
