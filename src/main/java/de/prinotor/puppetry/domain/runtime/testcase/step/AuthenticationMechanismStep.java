/*
 * Exposes the connector authentication settings of its definition through getters that read the
 * definition on each call. The two open flags use Boolean, so a missing value can be passed on as
 * null.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.AuthenticationMechanismStepDefinition;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;

/**
 * Running {@link AuthenticationMechanismStepDefinition}: sets how the connector authenticates.
 */
public class AuthenticationMechanismStep extends TestCaseStep {

	public AuthenticationMechanismStep(AuthenticationMechanismStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public AuthenticationMechanismStepDefinition getDefinition() {
		// The cast holds because the constructor accepts only this definition type.
		return (AuthenticationMechanismStepDefinition) super.getDefinition();
	}

	public AuthenticationMechanism getAuthenticationMechanism() {
		return getDefinition().getAuthenticationMechanism();
	}

	public AuthenticationMechanism getCetpAuthenticationMechanism() {
		return getDefinition().getCetpAuthenticationMechanism();
	}

	public Boolean getServiceOpen() {
		return getDefinition().getServiceOpen();
	}

	public Boolean getSdsOpen() {
		return getDefinition().getSdsOpen();
	}
}
