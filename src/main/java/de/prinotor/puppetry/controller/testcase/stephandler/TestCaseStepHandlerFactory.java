/*
 * Chooses the handler class for a runtime test case step by its concrete type and builds it with
 * the given controller. Callers such as CombineStepHandler ask for a new handler each time they
 * run a step or read its properties. Every call returns a new object, and no handler is cached. A
 * step type without a branch here cannot be run and makes create throw.
 */
package de.prinotor.puppetry.controller.testcase.stephandler;

import de.prinotor.commons.util.validation.ArgumentValidator;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.runtime.testcase.step.AuthenticationMechanismStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.CombineStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.ConnectTerminalStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.EjectCardStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.FireEventStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.InfoStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.InsertCardStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.OnStatusStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.OnlineStatusStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.RaiseServiceHookStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.SdsStatusStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.SuppressEventsStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.TestCaseStep;
import de.prinotor.puppetry.domain.runtime.testcase.step.UploadDataStep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory implementation to create concrete implementations of {@link TestCaseStepHandler}.
 */
public class TestCaseStepHandlerFactory {

    private static final Logger logger = LoggerFactory.getLogger(TestCaseStepHandlerFactory.class);

    /**
     * Creates a concrete {@link TestCaseStepHandler} for the given {@link TestCaseStep} and {@link PuppetryController}.
     *
     * @param step       the {@link TestCaseStep} to execute
     * @param controller the {@link PuppetryController} to use
     * @return a concrete {@link TestCaseStepHandler} for the given {@link TestCaseStep} and {@link PuppetryController}
     */
    public static TestCaseStepHandler create(TestCaseStep step, PuppetryController controller) {
        // Both arguments are checked here, before step.getClass() is used for logging. The
        // branches below rely on a non-null step and controller.
        ArgumentValidator.notNull(step, "TestCaseStep must not be null!");
        ArgumentValidator.notNull(controller, "Controller must not be null!");

        logger.debug("Creating TestCaseStepHandler for TestCaseStep of type " + step.getClass().getName());

        // The checks run top to bottom and the first matching instanceof wins, so a step type that
        // extended another listed type would get the earlier type's handler. A new step type needs
        // both a handler class and a branch here. Each cast matches its check, so every handler
        // constructor receives the exact type it expects.
        if (step instanceof CombineStep) {
            return new CombineStepHandler((CombineStep) step, controller);
        } else if (step instanceof ConnectTerminalStep) {
            return new ConnectTerminalStepHandler((ConnectTerminalStep) step, controller);
        } else if (step instanceof InsertCardStep) {
            return new InsertCardStepHandler((InsertCardStep) step, controller);
        } else if (step instanceof EjectCardStep) {
            return new EjectCardStepHandler((EjectCardStep) step, controller);
        } else if (step instanceof RaiseServiceHookStep) {
            return new RaiseServiceHookStepHandler((RaiseServiceHookStep) step, controller);
        } else if (step instanceof FireEventStep) {
            return new FireEventStepHandler((FireEventStep) step, controller);
        } else if (step instanceof InfoStep) {
            return new InfoStepHandler((InfoStep) step, controller);
        } else if (step instanceof AuthenticationMechanismStep) {
            return new AuthenticationMechanismStepHandler((AuthenticationMechanismStep) step, controller);
        } else if (step instanceof OnStatusStep) {
            return new OnStatusStepHandler((OnStatusStep) step, controller);
        } else if (step instanceof OnlineStatusStep) {
            return new OnlineStatusStepHandler((OnlineStatusStep) step, controller);
        } else if (step instanceof SuppressEventsStep) {
            return new SuppressEventsStepHandler((SuppressEventsStep) step, controller);
        } else if (step instanceof SdsStatusStep) {
            return new SdsStatusStepHandler((SdsStatusStep) step, controller);
        }  else if (step instanceof UploadDataStep) {
            return new UploadDataStepHandler((UploadDataStep) step, controller);
        } else {
            // Any other type, including a TestCaseStep subclass with no branch, ends in
            // IllegalArgumentException naming the class. A combine step containing such a sub-step
            // therefore fails when it is executed or when its properties are read.
            throw new IllegalArgumentException("Unable to resolve TestCaseStepHandler for TestCaseStep of type " + step.getClass().getName());
        }
    }

}
