package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.UploadDataStep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler implementation for {@link UploadDataStep} test case steps.
 */
public class UploadDataStepHandler extends TestCaseStepHandler {

    private static final Logger logger = LoggerFactory.getLogger(UploadDataStepHandler.class);

    /**
     * Creates a new instance with the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     */
    public UploadDataStepHandler(UploadDataStep step, PuppetryController controller) {
        super(step, controller);
    }

    protected UploadDataStep getUploadDataStep() {
        return (UploadDataStep) getStep();
    }

    @Override
    public void execute() {
        UploadDataStep step = getUploadDataStep();
        // Only logs. No state is changed, and without a getProperties override only START/END
        // reach validators.
        logger.debug("Executing '{}' step", step.getType());
    }

}
