/*
 * Installs a service hook for one client. execute looks up that client's runtime configuration
 * through the controller's client manager and puts the step's hook into its service hook list.
 * getProperties exposes the hook's service, method, error, interception, interception data and
 * delays for validation. Hooks are keyed by service method, so raising a hook for a method
 * replaces any earlier hook for that method.
 */
package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.runtime.testcase.step.RaiseServiceHookStep;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link RaiseServiceHookStep} test case steps.
 */
public class RaiseServiceHookStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(RaiseServiceHookStepHandler.class);
    public static final String HOOKED_SERVICE_KEY = "HOOKED_SERVICE";
    public static final String HOOKED_METHOD_KEY = "HOOKED_METHOD";
    public static final String ERROR_KEY = "ERROR";
    public static final String INTERCEPTION_KEY = "INTERCEPTION";
    public static final String INTERCEPTION_DATA_KEY = "INTERCEPTION_DATA";
    public static final String DELAY_BEFORE_KEY = "DELAY_BEFORE";
    public static final String DELAY_AFTER_KEY = "DELAY_AFTER";

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public RaiseServiceHookStepHandler(RaiseServiceHookStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected RaiseServiceHookStep getRaiseServiceHookStep() {
        return (RaiseServiceHookStep) getStep();
    }

    @Override
    public void execute() {
        RaiseServiceHookStep step = getRaiseServiceHookStep();
        Client client = step.getClient();
        ServiceHook hook = step.getServiceHook();

        logger.debug("Executing '{}' step: service='{}', method='{}', error='{}', interception='{}', interceptionData='{}', delayBefore='{}', delayAfter='{}'",
                step.getType(), hook.getService(), hook.getServiceMethod(), hook.getServiceError(), hook.getInterception(),
                hook.getInterceptionData(), hook.getDelayBefore(), hook.getDelayAfter());

        // The returned list is changed in place, so it must support removeIf and add, and the
        // client's id must resolve to a runtime client.
        List<ServiceHook> hooks = getController().getClientManager().getRuntimeClient(client.getId()).getRuntimeConfig().getServiceHooks();
        // Hooks are matched by service method identity only, not by service. If a hook for method
        // M with error E1 is already present, raising M with error E2 removes the old entry and
        // appends the new one at the end.
        hooks.removeIf(hookItem -> hookItem.getServiceMethod() == hook.getServiceMethod());
        hooks.add(hook);
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        ServiceHook hook = getRaiseServiceHookStep().getServiceHook();
        // Enum fields are stored by name. A missing value is stored as null rather than left out,
        // so all seven hook keys are always present.
        properties.put(HOOKED_SERVICE_KEY, hook.getService() != null ? hook.getService().name() : null);
        properties.put(HOOKED_METHOD_KEY, hook.getServiceMethod() != null ? hook.getServiceMethod().name() : null);
        properties.put(ERROR_KEY, hook.getServiceError() != null ? hook.getServiceError().name() : null);
        properties.put(INTERCEPTION_KEY, hook.getInterception() != null ? hook.getInterception().name() : null);
        properties.put(INTERCEPTION_DATA_KEY, hook.getInterceptionData());
        properties.put(DELAY_BEFORE_KEY, hook.getDelayBefore());
        properties.put(DELAY_AFTER_KEY, hook.getDelayAfter());
        return properties;
    }

}
