/*
 * Binds the authenticationMechanism step, whose four settings are all optional XML attributes on
 * one element. Each field is an object type, so an attribute left out reads as null, the unset
 * case. The same four settings exist in TestCaseState.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sets how the connector authenticates clients (and CETP event receivers) and whether its unsecured channels are open; an unset value is left as it is.
 */
@XmlRootElement(name = "authenticationMechanism")
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationMechanismStepDefinition extends TestCaseStepDefinition {

	@XmlAttribute
	private AuthenticationMechanism authenticationMechanism;

	@XmlAttribute
	private AuthenticationMechanism cetpAuthenticationMechanism;

	/**
	 * Boolean rather than boolean, so that an absent attribute stays null instead of becoming
	 * false.
	 */
	@XmlAttribute
	private Boolean serviceOpen;

	@XmlAttribute
	private Boolean sdsOpen;

	public AuthenticationMechanism getAuthenticationMechanism() {
		return authenticationMechanism;
	}

	public AuthenticationMechanism getCetpAuthenticationMechanism() {
		return cetpAuthenticationMechanism;
	}

	public Boolean getServiceOpen() {
		return serviceOpen;
	}

	public Boolean getSdsOpen() {
		return sdsOpen;
	}
}
