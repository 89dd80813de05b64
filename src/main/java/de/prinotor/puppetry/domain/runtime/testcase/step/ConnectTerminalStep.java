/*
 * Adds to TerminalStep's client and terminal the one flag of its definition, which isState passes
 * on as the state to set.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.ConnectTerminalStepDefinition;

/**
 * Running {@link ConnectTerminalStepDefinition}: connects or disconnects a terminal.
 */
public class ConnectTerminalStep extends TerminalStep {

	public ConnectTerminalStep(ConnectTerminalStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public ConnectTerminalStepDefinition getDefinition() {
		return (ConnectTerminalStepDefinition) super.getDefinition();
	}

	public boolean isState() {
		return getDefinition().isState();
	}
}
