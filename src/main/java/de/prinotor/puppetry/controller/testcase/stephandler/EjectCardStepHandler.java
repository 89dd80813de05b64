/*
 * Removes a card from a terminal slot for a client. execute forwards the step's client id,
 * terminal id and slot to the controller's mail service, and getProperties reports client, card,
 * terminal and slot for validation. Unlike card insertion, a failure here is logged and swallowed,
 * so a test case continues after an unsuccessful eject.
 */
package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.EjectCardStep;

import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link EjectCardStep} test case steps.
 */
public class EjectCardStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(EjectCardStepHandler.class);
    public static final String SLOT_KEY = "SLOT";
    public static final String TERMINAL_KEY = "TERMINAL";
    public static final String CARD_KEY = "CARD";
    public static final String CLIENT_KEY = "CLIENT";

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public EjectCardStepHandler(EjectCardStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected EjectCardStep getEjectCardStep() {
        return (EjectCardStep) getStep();
    }

    @Override
    public void execute() {
        EjectCardStep step = getEjectCardStep();
        try {
            logger.debug("Executing '{}' step: clientId='{}', terminalId='{}', slot='{}', cardId='{}'", step.getType(),
                    step.getClient().getId(), step.getTerminal().getId(), step.getSlot(), step.getCard());
            getController().getMailService().ejectCard(step.getClient().getId(), step.getTerminal().getId(), step.getSlot());
        } catch (ConfigurationException exception) {
            logger.warn("Could not remove card: clientId='{}', terminalId='{}', slot='{}', cardId='{}'",
                    step.getClient().getId(), step.getTerminal().getId(), step.getSlot(), step.getCard(), exception);
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        EjectCardStep step = getEjectCardStep();
        properties.put(CLIENT_KEY, step.getClient().getId());
        // Unlike execute, which sends only the slot, the properties read the card's id, so the
        // step must carry a non-null card here.
        properties.put(CARD_KEY, step.getCard().getId());
        properties.put(TERMINAL_KEY, step.getTerminal().getId());
        // The slot is stored as text, e.g. slot 2 becomes "2".
        properties.put(SLOT_KEY, Integer.toString(step.getSlot()));
        return properties;
    }

}
