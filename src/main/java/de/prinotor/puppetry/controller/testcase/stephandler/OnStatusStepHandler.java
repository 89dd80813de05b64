package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.OnStatusStep;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link OnStatusStep} test case steps.
 */
public class OnStatusStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(OnStatusStepHandler.class);
    public static final String ON_STATUS_KEY = "ON_STATUS";

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public OnStatusStepHandler(OnStatusStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected OnStatusStep getOnStatusStep() {
        return (OnStatusStep) getStep();
    }

    @Override
    public void execute() {
        OnStatusStep step = getOnStatusStep();

        logger.debug("Executing '{}' step: on='{}'", step.getType(), step.isOn());
        // The flag is handed to the key service as given. This handler keeps no state of its own.
        getController().getConnectorConfigurator().setOn(step.isOn());
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        // Stored as the string "true" or "false", not as a Boolean. SUPPRESS in
        // SuppressEventsStepHandler keeps a Boolean.
        properties.put(ON_STATUS_KEY, Boolean.toString((getOnStatusStep().isOn())));
        return properties;
    }

}
