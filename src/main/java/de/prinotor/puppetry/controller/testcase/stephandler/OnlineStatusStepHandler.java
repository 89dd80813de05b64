package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.OnlineStatusStep;

import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link OnlineStatusStep} test case steps.
 */
public class OnlineStatusStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(OnlineStatusStepHandler.class);
    public static final String ONLINE_STATUS_KEY = "ONLINE_STATUS";

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public OnlineStatusStepHandler(OnlineStatusStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected OnlineStatusStep getOnlineStatusStep() {
        return (OnlineStatusStep) getStep();
    }

    @Override
    @SneakyThrows
    public void execute() {
        OnlineStatusStep step = getOnlineStatusStep();

        logger.debug("Executing '{}' step: online='{}'", step.getType(), step.isOnline());
        // The flag is handed to the key service as given. This handler keeps no state of its own.
        getController().getConnectorConfigurator().setOnline(step.isOnline());
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        // Stored as the string "true" or "false", not as a Boolean, matching ON_STATUS in
        // OnStatusStepHandler.
        properties.put(ONLINE_STATUS_KEY, Boolean.toString((getOnlineStatusStep().isOnline())));
        return properties;
    }

}
