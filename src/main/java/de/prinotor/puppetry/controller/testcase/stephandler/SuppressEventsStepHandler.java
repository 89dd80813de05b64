package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.SuppressEventsStep;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link SuppressEventsStep} test case steps.
 */
public class SuppressEventsStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(SuppressEventsStepHandler.class);
    public static final String SUPPRESS_KEY = "SUPPRESS";

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public SuppressEventsStepHandler(SuppressEventsStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected SuppressEventsStep getSuppressEventsStep() {
        return (SuppressEventsStep) getStep();
    }

    @Override
    public void execute() {
        SuppressEventsStep step = getSuppressEventsStep();

        boolean suppress = step.isSuppressEvents();
        logger.debug("Executing '{}' step: suppressEvents='{}'", step.getType(), suppress);
        // The flag is written to the connector configuration held by the controller, so it is not
        // tied to this step.
        getController().getConnector().getConnectorConfig().setSuppressEvents(suppress);
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        // The flag is kept as a Boolean object. ON_STATUS and ONLINE_STATUS store strings.
        properties.put(SUPPRESS_KEY, getSuppressEventsStep().isSuppressEvents());
        return properties;
    }

}
