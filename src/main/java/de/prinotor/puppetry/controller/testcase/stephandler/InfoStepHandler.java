package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.InfoStep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link InfoStep} test case steps.
 */
public class InfoStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(InfoStepHandler.class);

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public InfoStepHandler(InfoStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected InfoStep getInfoStep() {
        return (InfoStep) getStep();
    }

    /**
     * Only logs. This step changes no controller state, and its properties are just the base
     * START/END.
     */
    @Override
    public void execute() {
        InfoStep step = getInfoStep();
        logger.debug("Executing '{}' step", step.getType());
    }

}
