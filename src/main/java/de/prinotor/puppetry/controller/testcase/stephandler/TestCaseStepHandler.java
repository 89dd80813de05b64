package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.testcase.validation.TestCaseStepValidator;
import de.prinotor.puppetry.domain.config.testcase.validation.Validation;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;
import de.prinotor.puppetry.domain.config.testcase.validation.Validator;
import de.prinotor.puppetry.domain.runtime.testcase.step.TestCaseStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the abstract base type of all implementations of test step handlers
 */
public abstract class TestCaseStepHandler {
    /**
     * Each subclass narrows the step type with a cast getter and adds its own keys to the map
     * returned by getProperties.
     */
    private static final Logger logger = LoggerFactory.getLogger(TestCaseStepHandler.class);
    public static final String START_KEY = "START";
    public static final String END_KEY = "END";

    private final TestCaseStep step;
    private final PuppetryController controller;

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public TestCaseStepHandler(TestCaseStep step, PuppetryController controller) {
        this.step = step;
        this.controller = controller;
    }

    /**
     * Returns the {@link PuppetryController} used by the handler
     *
     * @return the {@link PuppetryController} used by the handler
     */
    protected PuppetryController getController() {
        return controller;
    }

    /**
     * Returns the {@link TestCaseStep} that is to be executed.
     *
     * @return the {@link TestCaseStep} that is to be executed
     */
    protected TestCaseStep getStep() {
        return step;
    }

    /**
     * Returns the underlaying {@link TestCaseStep} propertie {@link TestCaseStep#getStart()} and {@link TestCaseStep#getCompletion()} as a map
     *
     * @return the underlaying {@link TestCaseStep} propertie {@link TestCaseStep#getStart()} and {@link TestCaseStep#getCompletion()} as a map
     */
    public Map<String, Object> getProperties() {
        // Each call returns a new mutable map, so subclasses put their keys into it directly.
        // START and END are present only when set. END holds the completion's getTime() value, not
        // the object.
        Map<String, Object> properties = new HashMap<>();
        final TestCaseStep step = getStep();
        if (step != null) {
            if (step.getStart() != null) {
                properties.put(START_KEY, step.getStart());
            }
            if (step.getCompletion() != null) {
                properties.put(END_KEY, step.getCompletion().getTime());
            }
        }
        return properties;
    }

    /**
     * Executes the test case step.
     */
    public abstract void execute();

    /**
     * Returns an empty list when the step has no validation. Otherwise it returns one result per
     * configured validator, in configured order.
     */
    public List<ValidationResult> validate() {
        List<ValidationResult> result = new ArrayList<>();

        Validation validation = getStep().getValidation();
        if (validation != null) {
            /*
             * Get all validators and check
             */
            TestCaseStepValidator validatorInstance;
            ValidationResult validationResult;

            for (Validator validator : validation.getValidators()) {
                try {
                    // Validator classes are loaded by name and need a no-argument constructor. A
                    // class that is not a TestCaseStepValidator fails the cast with a
                    // ClassCastException, which the catch below does not handle.
                    validatorInstance = (TestCaseStepValidator) Class.forName(validator.getClassName())
                            .newInstance();
                    validatorInstance.setController(getController());
                    Map params = new HashMap<>();
                    // Configured parameters go in first and step properties after them, so a step
                    // property replaces a validator parameter with the same key.
                    params.putAll(validator.getParameters());
                    params.putAll(this.getProperties());
                    validatorInstance.setParameters(params);
                    validationResult = validatorInstance.validate();
                    result.add(validationResult);
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exception) {
                    logger.error("Unable to validate TestCaseStep. Reason: " + exception.getMessage(), exception);
                    result.add(new ValidationResult(false, exception.getMessage()));
                }

            }

        }

        return result;
    }

}
