/*
 * Passes through the client and the service hook named by its definition, reading both anew on
 * each call. It needs no terminal and so extends TestCaseStep directly, though its getClient has
 * the same form as TerminalStep's.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.RaiseServiceHookStepDefinition;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;

/**
 * Running {@link RaiseServiceHookStepDefinition}: raises a service hook at a client.
 */
public class RaiseServiceHookStep extends TestCaseStep {

	public RaiseServiceHookStep(RaiseServiceHookStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public RaiseServiceHookStepDefinition getDefinition() {
		return (RaiseServiceHookStepDefinition) super.getDefinition();
	}

	public Client getClient() {
		return getDefinition().getClient();
	}

	public ServiceHook getServiceHook() {
		return getDefinition().getServiceHook();
	}
}
