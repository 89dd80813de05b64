/*
 * Puts a card into a terminal slot for a client. execute passes the client id, terminal id, slot
 * and card id to the controller's mail service, and getProperties records client, card, terminal
 * and slot for validation. The step's client, terminal and card must be non-null, since their ids
 * are read directly.
 */
package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.InsertCardStep;

import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link InsertCardStep} test case steps.
 */
public class InsertCardStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(InsertCardStepHandler.class);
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
    public InsertCardStepHandler(InsertCardStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected InsertCardStep getInsertCardStep() {
        return (InsertCardStep) getStep();
    }

    /**
     * Checked exceptions from insertCard leave execute without being declared. A failed insertion
     * therefore aborts this step, and inside a combine step the remaining sub-steps too, rather
     * than being logged as in EjectCardStepHandler.
     */
    @Override
    @SneakyThrows
    public void execute() {
        InsertCardStep step = getInsertCardStep();
        logger.debug("Executing '{}' step: clientId='{}', terminalId='{}', slot='{}', cardId='{}'", step.getType(),
                step.getClient().getId(), step.getTerminal().getId(), step.getSlot(), step.getCard());
        getController().getMailService().insertCard(step.getClient().getId(), step.getTerminal().getId(), step.getSlot(), step.getCard().getId());
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        InsertCardStep step = getInsertCardStep();
        properties.put(CLIENT_KEY, step.getClient().getId());
        properties.put(CARD_KEY, step.getCard().getId());
        properties.put(TERMINAL_KEY, step.getTerminal().getId());
        // The slot is stored as text, e.g. slot 3 becomes "3", as in EjectCardStepHandler.
        properties.put(SLOT_KEY, Integer.toString(step.getSlot()));
        return properties;
    }

}
