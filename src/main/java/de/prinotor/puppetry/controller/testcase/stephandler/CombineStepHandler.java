/*
 * Runs a group of test case steps as one step. The constructor turns each step definition of the
 * CombineStep into a runtime step, gives each the parent's index, and keeps them in order. execute
 * and getProperties then get a fresh handler for every sub-step from TestCaseStepHandlerFactory,
 * so nested combine steps are handled the same way.
 */
package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.runtime.testcase.step.CombineStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.TestCaseStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.TestCaseStepFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link CombineStep} test case steps.
 */
public class CombineStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(CombineStepHandler.class);

    private final List<TestCaseStep> steps = new ArrayList<>();

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public CombineStepHandler(CombineStep step, PuppetryController controller) {
        super(step, controller);
        // create steps list
        for (TestCaseStepDefinition stepDefinition : step.getSteps()) {
            TestCaseStep subStep = TestCaseStepFactory.createTestCaseStep(stepDefinition, step.getIndex());
            this.steps.add(subStep);
        }
    }

    protected CombineStep getCombineStep() {
        return (CombineStep) getStep();
    }

    @Override
    public void execute() {
        CombineStep step = getCombineStep();

        logger.debug("Executing '{}' step", step.getType());

        // Sub-steps run in definition order, and an exception from one stops the remaining ones.
        for (TestCaseStep subStep : steps) {
            TestCaseStepHandlerFactory.create(subStep, getController()).execute();
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        // Sub-step properties are merged in order, so a later sub-step overwrites an earlier one's
        // key: two insert-card steps in slots 1 and 2 leave SLOT as "2". The parent's START and
        // END go in last and replace any sub-step values.
        Map<String, Object> properties = new HashMap<>();
        for (TestCaseStep subStep : steps) {
            properties.putAll(TestCaseStepHandlerFactory.create(subStep, getController()).getProperties());
        }
        properties.putAll(super.getProperties());
        return properties;
    }

}
