/*
 * Turns a configured step definition into its runtime step by testing the definition's concrete
 * type against a fixed list of definition classes and building the matching step from the same
 * definition and order. The single static method is the whole entry point: it checks the argument,
 * walks an instanceof chain from top to bottom, and then either returns one new step or throws. No
 * state is kept between calls, so every call builds a fresh step object.
 */
package de.prinotor.puppetry.domain.runtime.testcase.step;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.domain.config.testcase.step.AuthenticationMechanismStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.CombineStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.ConnectTerminalStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.EjectCardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.FireEventStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.InfoStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.InsertCardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.OnStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.OnlineStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.RaiseServiceHookStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.SdsStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.SuppressEventsStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.UploadDataStepDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCaseStepFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TestCaseStepFactory.class);

    /**
     * Each call creates one new step. The order value is neither checked nor changed here; it goes
     * to the step constructor as given, so whatever numbering the caller uses carries through
     * unchanged.
     */
    public static TestCaseStep createTestCaseStep(final TestCaseStepDefinition stepDefinition, final int order) {
        // Null is rejected before any branch runs, so getClass() in the fallback branch always has
        // an object to work on.
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(stepDefinition, "TestCaseStepDefinition must not be null!");

        // The variable is final and has no initializer, so the compiler requires every branch to
        // assign it exactly once or to throw. No path can return an unset step.
        final TestCaseStep testcaseStep;

        // Branches are tried top to bottom and the first instanceof match wins. If one definition
        // type ever extends another, the subtype's branch has to sit above the supertype's, or the
        // subtype's branch is never reached.
        if (stepDefinition instanceof CombineStepDefinition) {
            testcaseStep = new CombineStep((CombineStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof AuthenticationMechanismStepDefinition) {
            testcaseStep = new AuthenticationMechanismStep((AuthenticationMechanismStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof ConnectTerminalStepDefinition) {
            testcaseStep = new ConnectTerminalStep((ConnectTerminalStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof EjectCardStepDefinition) {
            testcaseStep = new EjectCardStep((EjectCardStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof FireEventStepDefinition) {
            testcaseStep = new FireEventStep((FireEventStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof InfoStepDefinition) {
            testcaseStep = new InfoStep((InfoStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof InsertCardStepDefinition) {
            testcaseStep = new InsertCardStep((InsertCardStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof OnlineStatusStepDefinition) {
            testcaseStep = new OnlineStatusStep((OnlineStatusStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof OnStatusStepDefinition) {
            testcaseStep = new OnStatusStep((OnStatusStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof SuppressEventsStepDefinition) {
            testcaseStep = new SuppressEventsStep((SuppressEventsStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof RaiseServiceHookStepDefinition) {
            testcaseStep = new RaiseServiceHookStep((RaiseServiceHookStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof SdsStatusStepDefinition) {
            testcaseStep = new SdsStatusStep((SdsStatusStepDefinition) stepDefinition, order);
        }
        else if (stepDefinition instanceof UploadDataStepDefinition) {
            testcaseStep = new UploadDataStep((UploadDataStepDefinition) stepDefinition, order);
        }
        else {
            // A definition type with no branch fails fast with an IllegalArgumentException that
            // names its runtime class. Supporting a new definition type therefore needs a new
            // branch above this else.
            throw new IllegalArgumentException(Formatter.format(
                "TestCaseStepDefinition of type '{}' is not supported.",
                new Object[]{stepDefinition.getClass().getName()}));
        }
        return testcaseStep;
    }
}
