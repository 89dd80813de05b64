/*
 * Holds one client's part of a test case state as XML. clientId and active are attributes,
 * followed by repeated terminalState and serviceHook elements with no wrapper. JAXB uses the
 * no-arg constructor and fills the final lists through field access, and the add methods append to
 * the same lists the getters return.
 */
package de.prinotor.puppetry.domain.config.testcase;

import de.prinotor.puppetry.domain.config.hook.ServiceHook;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The state of one client (by its id) within a {@link TestCaseState}: whether it is active, the
 * states of its terminals and its service hooks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientState {

	@XmlAttribute(name = "clientId", required = true)
	private String clientId;

	/**
	 * Defaults to true, so a clientState element without this attribute yields an active client.
	 */
	@XmlAttribute
	private boolean active = true;

	@XmlElement(name = "terminalState")
	private final List<TerminalState> terminalStates = new ArrayList<>();

	@XmlElement(name = "serviceHook")
	private final List<ServiceHook> serviceHooks = new ArrayList<>();

	public ClientState() {
	}

	public ClientState(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<TerminalState> getTerminalStates() {
		return terminalStates;
	}

	public void addTerminalState(TerminalState terminalState) {
		terminalStates.add(terminalState);
	}

	public List<ServiceHook> getServiceHooks() {
		return serviceHooks;
	}

	/**
	 * Appends without checking for a hook with the same id.
	 */
	public void addServiceHook(ServiceHook serviceHook) {
		serviceHooks.add(serviceHook);
	}
}
