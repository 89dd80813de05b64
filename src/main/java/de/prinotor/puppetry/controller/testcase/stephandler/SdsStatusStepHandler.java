package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.SdsStatusStep;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link SdsStatusStep} test case steps.
 */
public class SdsStatusStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(SdsStatusStepHandler.class);
    public static final String SDS_STATUS_KEY = "SDS_STATUS";

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public SdsStatusStepHandler(SdsStatusStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected SdsStatusStep getSdsStatusStep() {
        return (SdsStatusStep) getStep();
    }

    @Override
    public void execute() {
        SdsStatusStep step = getSdsStatusStep();

        logger.debug("Executing '{}' step: SdsStatus='{}'", step.getType(), step.getSdsStatus());
        // The status is handed to the key service as given.
        getController().getConnectorConfigurator().setSdsStatus(step.getSdsStatus());
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        // Stored by enum name, so the value is a string.
        properties.put(SDS_STATUS_KEY, getSdsStatusStep().getSdsStatus().name());
        return properties;
    }

}
