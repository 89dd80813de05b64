/*
 * Marks a terminal as connected or disconnected for a client. execute passes the client id,
 * terminal id and boolean state from the ConnectTerminalStep to the controller's mail service, and
 * getProperties publishes the same three values for validation. The step's client and terminal
 * must both be non-null, since their ids are read in logging, execution and properties.
 */
package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.ConnectTerminalStep;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link ConnectTerminalStep} test case steps.
 */
public class ConnectTerminalStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(ConnectTerminalStepHandler.class);
    /**
     * These are the keys under which getProperties stores the terminal id, client id and
     * connection state; validate merges them into each validator's parameters.
     */
    public static final String TERMINAL_KEY = "TERMINAL";
    public static final String CLIENT_KEY = "CLIENT";
    public static final String STATE_KEY = "STATE";

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public ConnectTerminalStepHandler(ConnectTerminalStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected ConnectTerminalStep getConnectTerminalStep() {
        return (ConnectTerminalStep) getStep();
    }

    @Override
    public void execute() {
        ConnectTerminalStep step = getConnectTerminalStep();
        logger.debug("Executing '{}' step: clientId='{}', terminalId='{}', state='{}'", step.getType(),
                step.getClient().getId(), step.getTerminal().getId(), step.isState());
        getController().getMailService().setTerminalConnected(step.getClient().getId(), step.getTerminal().getId(), step.isState());
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        ConnectTerminalStep step = getConnectTerminalStep();
        properties.put(CLIENT_KEY, step.getClient().getId());
        properties.put(TERMINAL_KEY, step.getTerminal().getId());
        // The state is stored as a Boolean, not as its string form.
        properties.put(STATE_KEY, step.isState());
        return properties;
    }


}
