/*
 * Publishes an event through the controller's event service controller. execute looks up the event
 * definition for the step's topic, builds its main parameter values from the step's parameters and
 * sends them. getProperties exposes the topic and every event parameter for validation. An unknown
 * topic ends the step with a ConfigurationException.
 */
package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.dranovia.connector.events.EventDefinition;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Params;
import de.prinotor.puppetry.domain.runtime.testcase.step.FireEventStep;

import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;
import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link FireEventStep} test case steps.
 */
public class FireEventStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(FireEventStepHandler.class);
    public static final String CLIENT_KEY = "CLIENT";

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public FireEventStepHandler(FireEventStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected FireEventStep getFireEventStep() {
        return (FireEventStep) getStep();
    }

    @Override
    @SneakyThrows
    public void execute() {
        FireEventStep step = getFireEventStep();
        Optional<EventDefinition> finding = getController().getEventServiceController().findEvent(step.getTopic());
        if (finding.isPresent()) {
            EventDefinition event = finding.get();
            Params params = step.getEventParams();

            String[] mainParameterNames = event.getMainParameterNames();
            String[] mainParameters = new String[mainParameterNames.length];

            // Values are looked up by the definition's parameter names, in the definition's order.
            // Names ["a","b"] give [getParam("a"), getParam("b")], whatever order the step's
            // parameters are in.
            for (int i = 0; i < mainParameterNames.length; i++) {
                mainParameters[i] = params.getParam(mainParameterNames[i]);
            }

            logger.debug("Executing '{}' step: topic='{}', params='{}'", step.getType(),
                    step.getTopic(), step.getEventParams());
            getController().getEventServiceController().sendEventValues(event, Optional.empty(), mainParameters);
        } else {
            throw new ConfigurationException(String.format("Unable to resolve event [%s].", step.getTopic()));
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        FireEventStep step = getFireEventStep();
        // The topic is stored under the CLIENT key and the event parameters are added afterwards,
        // so a parameter named CLIENT, START or END replaces that entry.
        properties.put(CLIENT_KEY, step.getTopic());
        properties.putAll(step.getEventParams().getParams());
        return properties;
    }

}
