/*
 * Describes a whole connector setup as XML: authentication settings, power and online status,
 * event handling, subscription validity, service directory variant and one clientState per client.
 * Optional settings use object types (Boolean, Long, enums) so that null can mean unset. on,
 * online and suppressEvents are primitives, so they always carry a value.
 */
package de.prinotor.puppetry.domain.config.testcase;

import de.prinotor.puppetry.domain.config.EventClientBehaviour;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.config.sds.SDSStatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A state of the simulated connector with its clients: the initial state a test case starts from,
 * or the backup of the system taken when a test case starts. A null value leaves the connector's
 * current setting as it is; the connector is on and online unless the state says otherwise.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseState {

	private AuthenticationMechanism authenticationMechanism;
	private AuthenticationMechanism cetpAuthenticationMechanism;
	private Boolean serviceOpen;
	/**
	 * A primitive defaulting to true, so a state read from XML without on or online yields a
	 * connector that is on and online. No null value is available to mean unchanged.
	 */
	private boolean on = true;
	private boolean online = true;
	/**
	 * False when absent from the XML.
	 */
	private boolean suppressEvents;
	private EventClientBehaviour eventClientBehaviour;
	/** the validity of new subscriptions */
	private Long subscriptionTerminationTime;
	private SDSStatus sdsStatus;
	/**
	 * Paired with serviceOpen as the two Boolean switches that
	 * AuthenticationMechanismStepDefinition also carries.
	 */
	private Boolean sdsOpen;

	/**
	 * Repeated clientState elements without a wrapper; addClientState appends without checking for
	 * an existing clientId.
	 */
	@XmlElement(name = "clientState")
	private final List<ClientState> clientStates = new ArrayList<>();

	public AuthenticationMechanism getAuthenticationMechanism() {
		return authenticationMechanism;
	}

	public void setAuthenticationMechanism(AuthenticationMechanism authenticationMechanism) {
		this.authenticationMechanism = authenticationMechanism;
	}

	public AuthenticationMechanism getCetpAuthenticationMechanism() {
		return cetpAuthenticationMechanism;
	}

	public void setCetpAuthenticationMechanism(AuthenticationMechanism cetpAuthenticationMechanism) {
		this.cetpAuthenticationMechanism = cetpAuthenticationMechanism;
	}

	public Boolean getServiceOpen() {
		return serviceOpen;
	}

	public void setServiceOpen(Boolean serviceOpen) {
		this.serviceOpen = serviceOpen;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isSuppressEvents() {
		return suppressEvents;
	}

	public void setSuppressEvents(boolean suppressEvents) {
		this.suppressEvents = suppressEvents;
	}

	public EventClientBehaviour getEventClientBehaviour() {
		return eventClientBehaviour;
	}

	public void setEventClientBehaviour(EventClientBehaviour eventClientBehaviour) {
		this.eventClientBehaviour = eventClientBehaviour;
	}

	public Long getSubscriptionTerminationTime() {
		return subscriptionTerminationTime;
	}

	public void setSubscriptionTerminationTime(Long subscriptionTerminationTime) {
		this.subscriptionTerminationTime = subscriptionTerminationTime;
	}

	public SDSStatus getSdsStatus() {
		return sdsStatus;
	}

	public void setSdsStatus(SDSStatus sdsStatus) {
		this.sdsStatus = sdsStatus;
	}

	public Boolean getSdsOpen() {
		return sdsOpen;
	}

	public void setSdsOpen(Boolean sdsOpen) {
		this.sdsOpen = sdsOpen;
	}

	/**
	 * Returns the live list that JAXB fills, not a copy.
	 */
	public List<ClientState> getClientStates() {
		return clientStates;
	}

	public void addClientState(ClientState clientState) {
		clientStates.add(clientState);
	}
}
