package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.step.ConnectTerminalStepDefinition;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;

/**
 * Running {@link ConnectTerminalStepDefinition}: connects or disconnects a terminal.
 */
public class ConnectTerminalStep extends TestCaseStep {

	public ConnectTerminalStep(ConnectTerminalStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public ConnectTerminalStepDefinition getDefinition() {
		return (ConnectTerminalStepDefinition) super.getDefinition();
	}

	public Client getClient() {
		return getDefinition().getClient();
	}

	public Terminal getTerminal() {
		return getDefinition().getTerminal();
	}

	public boolean isState() {
		return getDefinition().isState();
	}
}
