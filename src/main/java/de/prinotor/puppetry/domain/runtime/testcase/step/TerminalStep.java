/*
 * Base of the steps that address a terminal: narrows getDefinition to TerminalStepDefinition and
 * reads client and terminal from it, which CardStep and ConnectTerminalStep inherit.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.testcase.step.TerminalStepDefinition;

/**
 * Running a {@link TerminalStepDefinition}: acts on a terminal of a client.
 */
public abstract class TerminalStep extends TestCaseStep {

	protected TerminalStep(TerminalStepDefinition definition, int index) {
		super(definition, index);
	}

	@Override
	public TerminalStepDefinition getDefinition() {
		return (TerminalStepDefinition) super.getDefinition();
	}

	public Client getClient() {
		return getDefinition().getClient();
	}

	public Terminal getTerminal() {
		return getDefinition().getTerminal();
	}
}
