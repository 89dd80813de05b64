/*
 * Applies a test case step that changes the connector's authentication settings. execute reads the
 * step's authentication mechanism, CETP authentication mechanism, service-open and SDS-open values
 * and hands them to the controller's connector configurator. getProperties exposes the same values
 * to validators. The step is kept by the base class and recovered through a cast, so the handler
 * must be built with an AuthenticationMechanismStep, as the factory does.
 */
package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.AuthenticationMechanismStep;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link AuthenticationMechanismStep} test case steps.
 */
public class AuthenticationMechanismStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationMechanismStepHandler.class);

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public AuthenticationMechanismStepHandler(AuthenticationMechanismStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected AuthenticationMechanismStep getAuthenticationMechanismStep() {
        return (AuthenticationMechanismStep) getStep();
    }

    @Override
    public void execute() {
        AuthenticationMechanismStep step = getAuthenticationMechanismStep();
        logger.debug("Executing '{}' step: "
                        + "authenticationMechanism='{}' "
                        + "cetpAuthenticationMechanism='{}' "
                        + "serviceOpen='{}'"
                        + " sdsOpen='{}'",
                step.getType(),
                step.getAuthenticationMechanism(),
                step.getCetpAuthenticationMechanism(),
                step.getServiceOpen(),
                step.getSdsOpen());

        // Only the last three settings come from this step; the first three are passed as
        // Optional.empty(). Null step values are wrapped as empty Optionals, so this call never
        // passes a null Optional.
        getController().getConnectorConfigurator().updateSettings(
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.ofNullable(step.getAuthenticationMechanism()),
                Optional.ofNullable(step.getServiceOpen()),
                Optional.ofNullable(step.getSdsOpen()));
        // The CETP mechanism goes through a second, separate configurator call after
        // updateSettings, again wrapped so a null value becomes empty.
        getController().getConnectorConfigurator().updateCetpAuthenticationMechanism(Optional.ofNullable(step.getCetpAuthenticationMechanism()));
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        AuthenticationMechanismStep step = getAuthenticationMechanismStep();
        // The map from the base class already holds START and END when they are set. Mechanisms
        // are stored by enum name and only when non-null. SERVICE_OPEN and SDS_OPEN are always
        // put, possibly as null.
        Optional.ofNullable(step.getAuthenticationMechanism()).ifPresent(m -> properties.put("AUTHENTICATION_MECHANISM", m.name()));
        Optional.ofNullable(step.getCetpAuthenticationMechanism()).ifPresent(m -> properties.put("CETP_AUTHENTICATION_MECHANISM", m.name()));
        properties.put("SERVICE_OPEN", step.getServiceOpen());
        properties.put("SDS_OPEN", step.getSdsOpen());
        return properties;
    }

}
