/*
 * Runs one test case at a time against the configured connector, clients and terminals, and
 * manages the files it leaves under ./logs/testcases. Test case sets and definitions are looked up
 * in the PuppetryConfig taken from the PuppetryController. startTestCase saves the current system
 * state as a backup, resets the system and applies the definition's initial state. The step
 * methods (executeCurrentStep, validateCurrentStep, addComment, addStepFile, removeStepFiles,
 * advanceStep) then work on the current step. finishTestCase resets again, restores the backup
 * and, on completion, writes a per-test-case PDF and an XML .meta file, which createSummary and
 * readMetaData read back later. The fields activeTestCase and activeTestCaseId carry this run
 * state, so a start must come before the step methods, and a finish or cancel must come before the
 * next start.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.commons.lang.io.StreamUtils;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.commons.logging.slf4j.marker.ContextMarkerFactory;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.controller.testcase.excel.TestCaseSummaryExporter;
import de.prinotor.puppetry.controller.testcase.pdf.SummaryReportGenerator;
import de.prinotor.puppetry.controller.testcase.pdf.TestCaseReportWriter;
import de.prinotor.puppetry.controller.testcase.stephandler.TestCaseStepHandlerFactory;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.UserProfile;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.config.testcase.ClientState;
import de.prinotor.puppetry.domain.config.testcase.MetaData;
import de.prinotor.puppetry.domain.config.testcase.TerminalState;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCaseState;
import de.prinotor.puppetry.domain.config.testcase.TestCases;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;
import de.prinotor.puppetry.domain.helper.test.TestCaseSummary;
import de.prinotor.puppetry.domain.helper.test.TestCasesSummary;
import de.prinotor.puppetry.domain.log.LoggingMarker;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.prinotor.puppetry.domain.runtime.testcase.TestCase;
import de.prinotor.puppetry.domain.runtime.testcase.step.TestCaseStep;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import lombok.SneakyThrows;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class TestCaseController {

  private static final Logger logger = LoggerFactory.getLogger(TestCaseController.class);
  /**
   * Extension of the per-test-case result file; startTestCase also keeps files with this extension
   * when it cleans a test case directory.
   */
  private static final String META_EXTENSION = ".meta";

  private static final String NO_ACTIVE_TEST_CASE_MESSAGE = "There is no active test case.";
  private static final String REPORT_ERROR_MESSAGE = "Unable to generate report. Reason: ";

  /**
   * Supplies the six-digit year-month-day prefix of the overall report name in getTestReportFile.
   */
  protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");

  private final PuppetryController context;
  private final PuppetryConfig config;
  /**
   * Non-null only between a successful startTestCase and the end of finishTestCase. startTestCase
   * refuses to run while it is set, and the failure paths of start and finish set it back to null.
   */
  private TestCase activeTestCase;
  /**
   * Holds the test case set id passed to startTestCase, not a test case id. finishTestCase does
   * not clear it, so it keeps the last set id used.
   */
  private String activeTestCaseId;

  /**
   * The config is fetched once here and kept for the controller's lifetime.
   */
  public TestCaseController(PuppetryController is_context) {
    context = is_context;
    config = context.getConfig();
  }

  public List<TestCases> getTestCasesList() {
    return config.getTestCasesList();
  }

  /**
   * Optional.get on the first match, so an unknown set id throws NoSuchElementException and a null
   * id throws NullPointerException. findFirst keeps list order even on the parallel stream.
   */
  public TestCases findTestCases(String is_testCaseSetId) {
    return getTestCasesList()
      .parallelStream()
      .filter(testCases -> is_testCaseSetId.equals(testCases.getId()))
      .findFirst()
      .get();
  }

  public List<TestCaseDefinition> getTestCaseDefinitions(String is_testCaseSetId) {
    return findTestCases(is_testCaseSetId).getTestCases();
  }

  /**
   * Same lookup rules as findTestCases, applied within the set: an unknown set or test case id
   * throws NoSuchElementException.
   */
  public TestCaseDefinition findTestCaseDefinition(String is_testCaseSetId, String is_id) {
    return getTestCaseDefinitions(is_testCaseSetId)
      .parallelStream()
      .filter(testCaseDefinition -> is_id.equals(testCaseDefinition.getId()))
      .findFirst()
      .get();
  }

  /**
   * Requires a profile whose product name, version and tester name are all non-null and non-empty,
   * and a summary without untested definitions. The report goes straight into ./logs/testcases,
   * not into the set directory. Generation failures are only logged, so the returned File may be
   * missing or incomplete.
   */
  public File generateReport(String is_testCaseSetId, UserProfile is_userProfile) {

    if (is_userProfile == null
        || is_userProfile.getPsName() == null || is_userProfile.getPsName().isEmpty()
        || is_userProfile.getPsVersion() == null || is_userProfile.getPsVersion().isEmpty()
        || is_userProfile.getTesterName() == null || is_userProfile.getTesterName().isEmpty()) {
      throw new IllegalArgumentException(
        "All user profile data must be set to generate the report!");
    }

    // The summary is built from each definition's .meta file; any untested count above zero blocks
    // the report.
    TestCasesSummary testCaseSummary = createSummary(is_testCaseSetId);

    if (testCaseSummary.getUntested() > 0) {
      throw new IllegalStateException("All test must be completed to generate the report!");
    }

    File ret_file = getTestReportFile(is_userProfile);
    // Passes true as the last argument, where generatePdfReport passes false to the same
    // generator.
    SummaryReportGenerator generator = new SummaryReportGenerator(testCaseSummary, is_userProfile, true);

    try {
      generator.generate(ret_file);
    } catch (IOException | ConfigurationException is_e) {
      logger.error(REPORT_ERROR_MESSAGE + is_e.getMessage(), is_e);
    }

    return ret_file;
  }

  /**
   * <div>Generates a pdf report to a file.</div>
   * <div>The generated file is returned.</div>
   * 
   * @return The generated report file.
   */
  public File generatePdfReport(String is_testCaseSetId, UserProfile is_userProfile) {

    // Unlike generateReport, this does not check the profile or untested tests. For set "S1" the
    // target is ./logs/testcases/S1/Testuebersicht_S1.pdf.
    File ret_file = getSummaryFile(is_testCaseSetId, "PDF");
    TestCasesSummary testCaseSummary = createSummary(is_testCaseSetId);
    SummaryReportGenerator generator = new SummaryReportGenerator(testCaseSummary, is_userProfile, false);
    
    try {
      generator.generate(ret_file);
    } catch (IOException | ConfigurationException is_e) {
      logger.error(REPORT_ERROR_MESSAGE + is_e.getMessage(), is_e);
    }

    return ret_file;
  }

  public File generateXlsReport(String is_testCaseSetId) {
    File ret_file = getSummaryFile(is_testCaseSetId, "XLS");
    TestCasesSummary testCaseSummary = createSummary(is_testCaseSetId);
    // The exporter decides the returned file; ret_file is only the target it is given.
    TestCaseSummaryExporter exporter = new TestCaseSummaryExporter(ret_file, testCaseSummary, context);
    return exporter.export();
  }

  /**
   * Adds each definition in list order together with its metadata. A definition without a readable
   * .meta file contributes a fresh MetaData for the set, built by readMetaData.
   */
  public TestCasesSummary createSummary(String is_testCaseSetId) {

    TestCases testCases = findTestCases(is_testCaseSetId);
    String basedOnSpec = testCases.getBasedOnSpec();
    String redliningLabel = testCases.getContentVersion();
    TestCasesSummary ret_summary = new TestCasesSummary(context.getInfo(), redliningLabel, basedOnSpec, testCases);

    testCases.getTestCases().forEach(definition -> {
      ret_summary.add(definition, readMetaData(is_testCaseSetId, definition));
    });

    return ret_summary;
  }

  /**
   * Removes the whole set directory (reports, .meta files, uploads) and the set's base, interface
   * and soap log folders. The set directory uses the raw id, while the log folders use the
   * sanitized one: set "A B" maps to testcases/A B and to testcases/base/A_B.
   */
  public void clearTestCaseLogs(String is_testCaseSetId) {
    deleteRecursively(getTestCaseDirectory(is_testCaseSetId));
    deleteRecursively(getLogDirectory("base", is_testCaseSetId));
    deleteRecursively(getLogDirectory("interface", is_testCaseSetId));
    deleteRecursively(getLogDirectory("soap", is_testCaseSetId));
  }

  /**
   * Removes the definition directory named by the test case id, and every log file whose name
   * starts with "<id>.log" in the three log folders of the set.
   */
  public void deleteTestCaseData(String is_testCaseSetId, String is_testCaseId) {
    deleteRecursively(new File(getTestCaseDirectory(is_testCaseSetId), is_testCaseId));
    deleteFilesWithPrefix(is_testCaseId, getLogDirectory("base", is_testCaseSetId));
    deleteFilesWithPrefix(is_testCaseId, getLogDirectory("interface", is_testCaseSetId));
    deleteFilesWithPrefix(is_testCaseId, getLogDirectory("soap", is_testCaseSetId));
  }

  public TestCase startTestCase(String is_testCaseSetId, String is_testCaseId) throws ConfigurationException {

    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(is_testCaseId, "Missing required parameter 'testCaseId'.");
    // Only one test case may be active; the caller must finish or cancel the current one first.
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(activeTestCase == null, "There is already an active test case.");

    try {
      TestCaseDefinition testDefinition = findTestCaseDefinition(is_testCaseSetId, is_testCaseId);
      // The unsupported flag comes from the stored .meta file, so a test case flagged in an
      // earlier run cannot be started.
      if (readMetaData(is_testCaseSetId, testDefinition).isUnsupportedFlag()) {
        throw new IllegalStateException(
          "Could not start testcase [" + is_testCaseId + "], because it is flagged as not supported.");
      }
      List<?> stepDefinitions = testDefinition.getSteps();
      Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(!stepDefinitions.isEmpty(), "Minimum one test case step is required.");

      // Messages are cleared before the new TestCase is created, so the call log only shows this
      // run.
      context.getCallLogController().clearMessages();
      activeTestCase = new TestCase(testDefinition);
      activeTestCaseId = is_testCaseSetId;

      // The directory is built from the raw ids. Because the definition was found by
      // is_testCaseId, this matches getDefinitionDirectory. Every file except .pdf and .meta files
      // is deleted, so old step uploads go while earlier reports and results stay. A failed delete
      // is logged and the loop goes on. The set's log files are only purged in this branch, so
      // they stay when the test case has no directory yet.
      File baseDir = new File("./logs/testcases", is_testCaseSetId);
      File logDir = new File(baseDir, is_testCaseId);
      if (logDir.exists()) {
        for (File child : logDir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File is_pathname) {
            return !(is_pathname.getName().toLowerCase().endsWith(".pdf")
                    || is_pathname.getName().toLowerCase().endsWith(META_EXTENSION));
          }
        })) {
          try {
            Files.delete(child.toPath());
          } catch (IOException is_e) {
            logger.error("Unable to delete file " + child.getAbsolutePath() + ". Reason: " + is_e.getMessage(), is_e);
          }
        }
        
        deleteFilesWithPrefix(is_testCaseId, getLogDirectory("base", is_testCaseSetId));
        
        deleteFilesWithPrefix(is_testCaseId, getLogDirectory("interface", is_testCaseSetId));
        
        deleteFilesWithPrefix(is_testCaseId, getLogDirectory("soap", is_testCaseSetId));
      }

      ContextMarkerFactory.createMarker(is_testCaseSetId);
      ContextMarkerFactory.createMarker(
              testDefinition.getId(),
              testDefinition.getId(),
              is_testCaseSetId);
      Marker resultMarker = ContextMarkerFactory.getCombined(testDefinition.getId(), LoggingMarker.TEST_CASE_START);
      logger.info(resultMarker, "Starting test case {} [id={}]...",
              testDefinition.getName(), testDefinition.getId());
      context.getCallLogController().addMessage(Formatter.format("{}: Der Grundzustand für den Testfall wird hergestellt.",
              testDefinition.getName()));
      logger.info("Preparing initial state for test case {} [id={}]...",
              testDefinition.getName(), testDefinition.getId());

      // The order matters. The backup must be captured before resetSystem, or it would record the
      // reset baseline instead of the user's setup. The initial state is then applied on top of
      // that known baseline.
      activeTestCase.setBackupState(captureState());
      resetSystem();
      restoreState(testDefinition.getInitialState());
      logger.info("Preparing initial state for test case {} [id={}]... DONE",
              testDefinition.getName(), testDefinition.getId());
      context.getCallLogController().addMessage(Formatter.format("{}: Der Testfall wurde gestartet.",
              testDefinition.getName()));

      // the result is the loaded test case
      return activeTestCase;

    } catch (RuntimeException | ConfigurationException is_e) {
      // Any failure ends the run: the end marker is logged and activeTestCase is cleared so a new
      // start is possible, then the exception is rethrown unchanged. activeTestCaseId keeps the
      // new set id.
      logTestCaseEnd("Interrupted test case");
      activeTestCase = null;
      throw is_e;
    }
  }

  /**
   * Logged at debug level with the TEST_CASE_END marker.
   */
  private void logTestCaseEnd(String is_message, Object... is_arguments) {
    logger.debug(LoggingMarker.TEST_CASE_END, is_message, is_arguments);
  }

  /**
   * Matching is on the prefix "<id>.log", so for ids "TC1" and "TC10" only "TC1.log" matches
   * "TC1". Failures are logged per file and the loop goes on.
   */
  private void deleteFilesWithPrefix(String testCaseId, File directory) {
    if (directory.exists()) {
      for (File file : directory.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          // The prefix also matches rotated names, so "TC1.log.1" is deleted along with "TC1.log".
          return pathname.getName().startsWith(testCaseId + ".log");
        }
      })) {
        try {
          Files.delete(file.toPath());
        } catch (RuntimeException | IOException is_ex) {
          logger.error("Unable to delete file " + file.getAbsolutePath() + ". Reason: " + is_ex.getMessage(), is_ex);
        }
      }
    }
  }

  /**
   * Deletes depth-first, children before their directory, because Files.deleteIfExists fails on a
   * non-empty directory. Failures are logged as warnings and never thrown; a child that stays also
   * makes its parent's delete fail. A missing path is ignored.
   */
  private void deleteRecursively(File file) {
    if (file.isDirectory()) {
      for (File child : file.listFiles()) {
        deleteRecursively(child);
      }
    }
    try {
      Files.deleteIfExists(file.toPath());
    } catch (IOException is_immediate) {
      logger.warn("Failed to delete file: {}", file, is_immediate);
    }
  }

  /**
   * Finishes as not completed and without a PDF, so the null profile is never read. Errors are
   * logged, never thrown, and activeTestCase ends up null.
   */
  public void cancelTestCase() {
    try {
      finishTestCase(false, false, null);
    } catch (ConfigurationException | RuntimeException is_e) {
      activeTestCase = null;
      logger.error("Error cancelling the current testcase", is_e);
    }
  }

  /**
   * Needs a non-null profile: the PDF branch reads its product name and version. A null profile
   * causes an exception in finishTestCase, which clears the active test case and rethrows.
   */
  public void completeTestCase(UserProfile is_userProfile) throws ConfigurationException {
    finishTestCase(true, true, is_userProfile);
  }

  /**
   * With no active test case this only warns. Otherwise it resets the system and restores the
   * backup taken at start, before any report is written. activeTestCase is cleared at the end or
   * in the catch block, so it never outlives this call.
   */
  protected void finishTestCase(boolean is_completed, boolean is_createPdf, UserProfile is_userProfile) throws ConfigurationException {

    if (activeTestCase == null) {
      logger.warn("There is no active test case!");
    } else {
      try {
        logger.info("Completed test case {} [id={}]", activeTestCase.getName(), activeTestCase.getId());
        context.getCallLogController().addMessage(Formatter.format("{}: Der ursprüngliche Zustand des Systems wird wiederhergestellt.",
                activeTestCase.getName()));
        logTestCaseEnd("Completed test case {} [id={}]",
                activeTestCase.getName(), activeTestCase.getId());
        logger.info("Resetting original...");
        resetSystem();
        restoreState(activeTestCase.getBackupState());
        logger.info("Resetting original... DONE");

        if (is_createPdf) {
          TestCaseDefinition testCaseDef = activeTestCase.getDefinition();
          // Counts as successful only for a completion whose every recorded validation result
          // succeeded.
          boolean completedSuccessfully = allStepsSucceeded(is_completed, activeTestCase);
          File reportFile = getDefinitionReportFile(activeTestCaseId, testCaseDef, is_userProfile);
          // Records the report file name and set id, which getReportFile later uses to find this
          // PDF.
          MetaData metaData = new MetaData(
                  new Date(),
                  completedSuccessfully,
                  false,
                  activeTestCaseId,
                  reportFile.getName(),
                  is_userProfile.getPsName(),
                  is_userProfile.getPsVersion()
          );

          // create test case directory
          File testCasesDir = getDefinitionDirectory(activeTestCaseId, testCaseDef);
          // The report file and the .meta file both live in the definition directory, so it must
          // exist before the writer runs.
          if (!testCasesDir.exists()) {
            testCasesDir.mkdirs();
          }

          // generate pdf
          TestCases testCases = findTestCases(activeTestCaseId);
          String basedOnSpec = testCases.getBasedOnSpec();
          String redliningLabel = testCases.getContentVersion();
          TestCaseSummary testCaseSummary = new TestCaseSummary(context.getInfo(), redliningLabel, basedOnSpec, activeTestCase, metaData);
          TestCaseReportWriter rep = new TestCaseReportWriter(testCaseSummary, context, this, is_userProfile);
          // A PDF failure is only logged, and the metadata is still written, so the .meta file can
          // name a report that was never produced.
          try {
            rep.generate(reportFile);
          } catch (IOException is_e) {
            logger.error(REPORT_ERROR_MESSAGE + is_e.getMessage(), is_e);
          }
          // writeMetaData looks the definition up again by id and logs its own failures instead of
          // throwing them.
          writeMetaData(activeTestCaseId, activeTestCase.getId(), metaData);
        }
        
        if (is_completed) {
          context.getCallLogController().addMessage(Formatter.format("{}: Der Testfall wurde abgeschlossen.",
                  activeTestCase.getName()));
        } else {
          context.getCallLogController().addMessage(Formatter.format("{}: Der Testfall wurde abgebrochen.",
                  activeTestCase.getName()));
        }
        activeTestCase = null;

      } catch (RuntimeException | ConfigurationException is_e) {
        // Clears the active test case even when the reset, restore or report fails partway, then
        // rethrows.
        logTestCaseEnd("Interrupted test case");
        activeTestCase = null;
        throw is_e;
      }
    }
  }

  /**
   * A cancelled run is always false. Otherwise any failed result fails the run, and steps with a
   * null result list count as passed. For example, one step with results [success, failure] gives
   * false.
   */
  private boolean allStepsSucceeded(boolean is_completed, TestCase is_activeTestCase) {
    if (!is_completed) {
      return false;
    }
    for (TestCaseStep testCaseStep : is_activeTestCase.getSteps()) {
      List<ValidationResult> validationResultList = testCaseStep.getValidationResultList();
      if (validationResultList != null) {
        for (ValidationResult validationResult : validationResultList) {
          if (!validationResult.isSuccess()) {
            return false;
          }
        }
      }
    }
    return true;
  }

  @SneakyThrows
  public TestCase advanceStep() {

    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(activeTestCase != null, NO_ACTIVE_TEST_CASE_MESSAGE);

    // eventually the last step was already completed
    if (activeTestCase.getCurrentStepIndex() < activeTestCase.getSteps().size()) {
      // Once the step index reaches the number of steps, nothing happens, so repeated calls after
      // the last step return the test case unchanged. Otherwise the step's closing delay is passed
      // to Thread.sleep as milliseconds, blocking the calling thread before nextStep.
      if (activeTestCase.getCurrentStep().getClosingDelay() != null) {
        try {

          Thread.sleep(activeTestCase.getCurrentStep().getClosingDelay());

        } catch (InterruptedException is_e) {
          logger.warn("Could not delay step closing", is_e);
          // Thread.sleep clears the thread's interrupted status when it throws, and the exception
          // is rethrown after logging.
          throw is_e;
        }
      }
      activeTestCase.nextStep();
    }

    return activeTestCase;
  }

  /**
   * Does nothing past the last step, when there is no current step.
   */
  public TestCase executeCurrentStep() {

    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(activeTestCase != null, NO_ACTIVE_TEST_CASE_MESSAGE);

    TestCaseStep currentStep = activeTestCase.getCurrentStep();

    if (currentStep != null) {
      // The handler only runs on the first call for a step, while getStart is still null. Later
      // calls skip execution but validate again and call complete again.
      if (currentStep.getStart() == null) {
        currentStep.start();
        logger.info("Executing test case {} [id={}], processing step {} [type={}]...",
                activeTestCase.getName(), activeTestCase.getId(), currentStep.getStepNo(), currentStep.getType());
        context.getCallLogController().addMessage(Formatter.format("{} / Schritt {}: '{}' wird ausgeführt",
                activeTestCase.getName(), currentStep.getStepNo(), currentStep.getShortDescription()));
        TestCaseStepHandlerFactory.create(currentStep, context).execute();
        logger.info("Executing test case {} [id={}], processing step {} [type={}]... DONE",
                activeTestCase.getName(), activeTestCase.getId(), currentStep.getStepNo(), currentStep.getType());
      }
      if (currentStep.getValidation() != null) {
        // Validation replaces the step's whole result list, while addComment appends to it.
        validateCurrentStep();
      }
      currentStep.complete();
    }

    return activeTestCase;
  }

  /**
   * Can be called on its own. A new handler validates each time, and its list replaces the earlier
   * results.
   */
  public TestCase validateCurrentStep() {

    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(activeTestCase != null, NO_ACTIVE_TEST_CASE_MESSAGE);

    TestCaseStep currentStep = activeTestCase.getCurrentStep();

    if (currentStep != null) {
      final String testCaseName = activeTestCase.getName();
      final String testCaseId = activeTestCase.getId();
      logger.info("Validating test case {} [id={}], processing step {} [type={}]...",
              testCaseName, testCaseId, currentStep.getStepNo(), currentStep.getType());
      currentStep.setValidationResultList(TestCaseStepHandlerFactory.create(currentStep, context).validate());
      logger.info("Validating test case {} [id={}], processing step {} [type={}]... DONE",
              testCaseName, testCaseId, currentStep.getStepNo(), currentStep.getType());
    }

    return activeTestCase;
  }

  public TestCase addComment(ValidationResult is_comment) {

    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(activeTestCase != null, NO_ACTIVE_TEST_CASE_MESSAGE);

    TestCaseStep currentStep = activeTestCase.getCurrentStep();

    if (currentStep != null) {
      if (currentStep.getValidation() != null) {
        // A required comment must be non-blank after trimming.
        if (currentStep.getValidation().getCommentRequired()
                && (is_comment.getComment() == null || is_comment.getComment().trim().isEmpty())) {
          throw new IllegalStateException("A comment is required!");
        }

        // Counts files in the definition directory that start with the step prefix. For definition
        // "Login Test", step 3, the prefix is "Testfallergebnis_Login_Test___3___". If 2 uploads
        // are required and one is present, this throws. A missing directory gives a null array and
        // also throws.
        if (currentStep.getValidation().getUploadsRequired() > 0) {
          TestCaseDefinition testCaseDefinition = activeTestCase.getDefinition();
          File uploadsDirectory = getDefinitionDirectory(activeTestCaseId, testCaseDefinition);
          String stepFilePrefix = getStepFilePrefix(testCaseDefinition, currentStep.getStepNo());
          File[] stepFiles = uploadsDirectory.listFiles((File is_file) -> is_file.getName().startsWith(stepFilePrefix));
          if (stepFiles == null || stepFiles.length < currentStep.getValidation().getUploadsRequired()) {
            throw new IllegalStateException(currentStep.getValidation().getUploadsRequired() + " file(s) must be uploaded!");
          }
        }
      }

      logger.info("Commenting test case {} [id={}], processing step {} [type={}]...",
              activeTestCase.getName(), activeTestCase.getId(), currentStep.getStepNo(), currentStep.getType());
      // A step without a validation takes the comment with no checks.
      currentStep.addValidationResult(is_comment);
      logger.info("Commenting test case {} [id={}], processing step {} [type={}]... DONE",
              activeTestCase.getName(), activeTestCase.getId(), currentStep.getStepNo(), currentStep.getType());
    }

    return activeTestCase;
  }

  public TestCase getActiveTestCase() {
    return activeTestCase;
  }

  public String getActiveTestCaseId() {
    return activeTestCaseId;
  }

  /**
   * A relative path, resolved against the process working directory.
   */
  private File getTestCasesDirectory() {
    return new File("./logs/testcases");
  }

  /**
   * Gives ./logs/testcases/<folder>/<sanitized set id>. For set "Set 1" the base folder is
   * ./logs/testcases/base/Set_1.
   */
  private File getLogDirectory(String is_folder, String is_testCaseSetId) {
    String sanitizedTestCaseSetId = sanitizeFileName(is_testCaseSetId);
    File baseDir = new File(getTestCasesDirectory(), is_folder);
    return new File(baseDir, sanitizedTestCaseSetId);
  }

  public File getTestCaseDirectory(String is_testCaseSetId) {
    return new File(getTestCasesDirectory(), is_testCaseSetId);
  }

  private File getSummaryFile(String is_testCaseSetId, String is_extension) {
    // The set id is used unsanitized here, both in the directory and in the file name.
    return new File(getTestCaseDirectory(is_testCaseSetId), "Testuebersicht_" + is_testCaseSetId + "." + is_extension.toLowerCase());
  }

  private File getTestReportFile(UserProfile is_testProfile) {
    // A profile with product "My App" and version "1.2" gives
    // "<yyMMdd>_Testbericht_My_App_12.pdf", because sanitizing drops the dot. The same day and
    // profile always give the same name, so an earlier file is overwritten.
    String fileName = dateFormat.format(new Date()) + "_Testbericht"
      + (is_testProfile.getPsName() != null ? "_" + is_testProfile.getPsName() : "")
      + (is_testProfile.getPsVersion() != null ? "_" + is_testProfile.getPsVersion() : "");
    String sanitizedFileName = sanitizeFileName(fileName) + ".pdf";
    return new File(getTestCasesDirectory(), sanitizedFileName);
  }

  public File getDefinitionDirectory(String is_testCaseSetId, TestCaseDefinition is_definition) {
    // Uses the raw definition id, unlike the log folders, which use sanitized set ids.
    return new File(getTestCaseDirectory(is_testCaseSetId), is_definition.getId());
  }

  public File getBaseLogFile(String is_testCaseSetId, TestCaseDefinition is_definition) {
    // Names the file "<definition id>.log", which the "<id>.log" prefix match in
    // deleteFilesWithPrefix covers.
    return new File(getLogDirectory("base", is_testCaseSetId), is_definition.getId() + ".log");
  }

  public File getSoapLogFile(String is_testCaseSetId, TestCaseDefinition is_definition) {
    return new File(getLogDirectory("soap", is_testCaseSetId), is_definition.getId() + ".log");
  }

  public File getInterfaceLogFile(String is_testCaseSetId, TestCaseDefinition is_definition) {
    return new File(getLogDirectory("interface", is_testCaseSetId), is_definition.getId() + ".log");
  }

  public File getDefinitionReportFile(String is_testCaseSetId, TestCaseDefinition is_definition, UserProfile is_testProfile) {
    // Uses the definition name, not its id. Name "Login Test", product "App" and a null version
    // give "Login_Test_App.pdf" in the definition directory.
    String fileName = is_definition.getName()
      + (is_testProfile.getPsName() != null ? "_" + is_testProfile.getPsName() : "")
      + (is_testProfile.getPsVersion() != null ? "_" + is_testProfile.getPsVersion() : "");
    String sanitazedFileName = sanitizeFileName(fileName) + ".pdf";
    return new File(getDefinitionDirectory(is_testCaseSetId, is_definition), sanitazedFileName);
  }

  /**
   * Returns null without metadata or a recorded file name. The directory comes from the set id
   * stored in the metadata, not from a caller argument.
   */
  public File getReportFile(MetaData is_metaData, TestCaseDefinition is_definition) {
    File ret_file = null;
    if (is_metaData != null && is_metaData.getReportFileName() != null) {
      File testCasesDir = getDefinitionDirectory(is_metaData.getTestCaseSetId(), is_definition);
      ret_file = new File(testCasesDir, is_metaData.getReportFileName());
    }

    return ret_file;
  }

  public static String sanitizeFileName(String is_unsanitized) {
    // First turns each space into an underscore, then removes every run of characters other than
    // ASCII letters, digits, underscore and hyphen. "Test #1 (a)" becomes "Test_#1_(a)" and then
    // "Test_1_a", and "Prüfung" becomes "Prfung".
    return is_unsanitized
      .replaceAll(" ", "_")
      .replaceAll("[^\\w-]+", "");
  }

  /**
   * Reads "<definition dir>/Testfallergebnis_<sanitized name>.meta" with a JAXB context built for
   * each call. A missing, unreadable or unparsable file yields a fresh MetaData for the set; parse
   * errors are also logged.
   */
  public MetaData readMetaData(String is_testCaseSetId, TestCaseDefinition is_definition) {

    File metaFile = new File(getDefinitionDirectory(is_testCaseSetId, is_definition), getResultBaseName(is_definition) + META_EXTENSION);
    if (metaFile.exists() && metaFile.canRead()) {
      try {
        JAXBContext meta = JAXBContext.newInstance(MetaData.class);
        return (MetaData) meta.createUnmarshaller().unmarshal(metaFile);
      } catch (RuntimeException | JAXBException is_e) {
        logger.error("Unable to read meta data. Reason: " + is_e.getMessage(), is_e);
      }
    }
    return new MetaData(is_testCaseSetId);
  }

  /**
   * Failures are logged and not thrown, including a null or unknown test case id. Parent
   * directories are created first. An existing file that is not writable is silently left alone.
   * The JAXB context uses the runtime class of the metadata.
   */
  public void writeMetaData(String is_testCaseSetId, String is_testCaseId, MetaData is_metaData) {

    try {
      Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(is_testCaseId, "Missing required parameter 'testCaseId'.");
      TestCaseDefinition testDefinition = findTestCaseDefinition(is_testCaseSetId, is_testCaseId);

      File metaFile = new File(getDefinitionDirectory(is_testCaseSetId, testDefinition), getResultBaseName(testDefinition) + META_EXTENSION);
      metaFile.getParentFile().mkdirs();
      if (!metaFile.exists() || metaFile.canWrite()) {
        JAXBContext meta = JAXBContext.newInstance(is_metaData.getClass());
        Marshaller m = meta.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        m.marshal(is_metaData, metaFile);
      }
    } catch (RuntimeException | JAXBException is_e) {
      logger.error("Unable to save meta data. Reason: " + is_e.getMessage(), is_e);
    }
  }

  public String getResultBaseName(TestCaseDefinition is_definition) {
    // Applies the same two replacements as sanitizeFileName, so "Login Test" becomes
    // "Testfallergebnis_Login_Test".
    return "Testfallergebnis_" + is_definition.getName().replaceAll(" ", "_").replaceAll("[^\\w-]+", "");
  }

  public String getStepFilePrefix(TestCaseDefinition is_definition, int is_stepNo) {
    // The trailing "___" after the step number keeps step 1's prefix from matching step 12's
    // files: "...___1___" is not a prefix of "...___12___".
    return getResultBaseName(is_definition) + "___" + is_stepNo + "___";
  }

  /**
   * Snapshots the connector's flags and settings, then for each runtime client its terminals
   * (cards by slot and connection), its service hooks and its active flag. startTestCase stores
   * the result as the backup that finishTestCase restores.
   */
  private TestCaseState captureState() {

    TestCaseState ret_testCaseState = new TestCaseState();
    Connector connector = context.getConnectorConfigurator().getConnector();
    ret_testCaseState.setAuthenticationMechanism(connector.getAuthenticationMechanism());
    ret_testCaseState.setCetpAuthenticationMechanism(connector.getCetpAuthenticationMechanism());
    ret_testCaseState.setServiceOpen(connector.isServiceOpen());
    ret_testCaseState.setOn(connector.isOn());
    ret_testCaseState.setOnline(connector.isOnline());
    ret_testCaseState.setSuppressEvents(connector.isSuppressEvents());
    ret_testCaseState.setEventClientBehaviour(connector.getEventClientBehaviour());
    ret_testCaseState.setSubscriptionTerminationTime(connector.getSubscriptionTerminationTime());
    ret_testCaseState.setSdsStatus(connector.getSDSStatus());
    ret_testCaseState.setSdsOpen(connector.isSDSOpen());

    List<RuntimeClient> runtimeClientList = context.getClientManager().getRuntimeClients();
    for (RuntimeClient runtimeClient : runtimeClientList) {
      Client clientConfig = runtimeClient.getClientConfig();
      ClientState clientState = new ClientState(clientConfig.getId());
      ret_testCaseState.addClientState(clientState);

      List<RuntimeTerminal> terminals = runtimeClient.getTerminals();
      for (RuntimeTerminal terminal : terminals) {
        TerminalState terminalState = new TerminalState(terminal.getTerminalConfig().getId());
        clientState.addTerminalState(terminalState);

        // Iterates over a local HashMap holding the slot-to-card entries, then adds each one to
        // the terminal state.
        Map<Integer, String> cardBySlot = new HashMap<>();
        cardBySlot.putAll(terminal.getRuntimeConfig().getCardBySlot());
        for (Map.Entry<Integer, String> cardBySlotEntry : cardBySlot.entrySet()) {
          terminalState.addCard(cardBySlotEntry.getKey(), cardBySlotEntry.getValue());
        }

        terminalState.setConnected(terminal.getRuntimeConfig().isConnected());
      }

      List<ServiceHook> serviceHooks = runtimeClient.getRuntimeConfig().getServiceHooks();
      for (ServiceHook serviceHook : serviceHooks) {
        clientState.addServiceHook(serviceHook);
      }

      clientState.setActive(runtimeClient.getRuntimeConfig().isActive());

    }

    return ret_testCaseState;
  }

  /**
   * Applies the connector part first, passing null fields as empty Optionals and applying the
   * three optional settings only when non-null. The nested try blocks let one failed card,
   * terminal or client be logged while the rest continue. An exception in the connector part skips
   * all client restoring.
   */
  private void restoreState(TestCaseState is_state) {
    try {

      ConnectorConfigurator keyService = context.getConnectorConfigurator();
      keyService.updateSettings(Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.ofNullable(is_state.getAuthenticationMechanism()),
        Optional.ofNullable(is_state.getServiceOpen()),
        Optional.ofNullable(is_state.getSdsOpen())
      );

      keyService.updateCetpAuthenticationMechanism(Optional.ofNullable(is_state.getCetpAuthenticationMechanism()));

      keyService.setOn(is_state.isOn());
      keyService.setOnline(is_state.isOnline());
      keyService.setSuppressEvents(is_state.isSuppressEvents());

      if (is_state.getEventClientBehaviour() != null) {
        keyService.setEventClientBehaviour(is_state.getEventClientBehaviour());
      }

      if (is_state.getSubscriptionTerminationTime() != null) {
        keyService.setSubscriptionTerminationTime(is_state.getSubscriptionTerminationTime());
      }

      if (is_state.getSdsStatus() != null) {
        keyService.setSdsStatus(is_state.getSdsStatus());
      }

      // Runs after resetSystem in both start and finish, so hooks are added to lists that were
      // just cleared, and the inserted cards and connection flags override the reset terminals.
      for (ClientState clientState : is_state.getClientStates()) {

        try {

          for (TerminalState terminalState : clientState.getTerminalStates()) {
            try {

              Map<Integer, String> cardBySlot = new HashMap<>();
              cardBySlot.putAll(terminalState.getCardsBySlot());

              for (Map.Entry<Integer, String> cardBySlotEntry : cardBySlot.entrySet()) {
                try {
                  context.getMailService().insertCard(
                    clientState.getClientId(),
                    terminalState.getTerminalId(),
                    cardBySlotEntry.getKey(),
                    cardBySlotEntry.getValue()
                  );
                } catch (RuntimeException | ConfigurationException is_e) {
                  logger.error("Could not restore card [" + cardBySlotEntry.getValue() + "]", is_e);
                }
              }

              context.getMailService().setTerminalConnected(
                clientState.getClientId(),
                terminalState.getTerminalId(),
                terminalState.isConnected()
              );

            } catch (RuntimeException is_e) {
              logger.error("Could not restore terminal [" + terminalState.getTerminalId() + "]", is_e);
            }
          }

          // A client id not known at runtime fails here, and the per-client catch logs it.
          RuntimeClient runtimeClient = context.getClientManager().getRuntimeClient(clientState.getClientId());
          List<ServiceHook> serviceHooks = clientState.getServiceHooks();
          for (ServiceHook serviceHook : serviceHooks) {
            runtimeClient.getRuntimeConfig().addServiceHook(serviceHook);
          }

          context.getClientManager().changeClientState(runtimeClient.getClientConfig().getId(), clientState.isActive());

        } catch (RuntimeException is_e) {
          logger.error("Could not restore client [" + clientState.getClientId() + "]", is_e);
        }
      }

    } catch (RuntimeException | ControllerException is_e) {
      logger.error("Could not restore state", is_e);
    }
  }

  /**
   * Builds the baseline that restoreState changes: terminals reset, all service hooks cleared,
   * every configured terminal connected and every configured client active. Exceptions propagate
   * to the caller.
   */
  private void resetSystem() throws ConfigurationException {

    context.getMailService().resetTerminals();
    context.getClientManager().clearServiceHooks();
    for (Client client : context.getClientManager().getClients()) {
      for (Terminal terminal : client.getTerminals()) {
        context.getMailService().setTerminalConnected(client.getId(), terminal.getId(), true);
      }
      context.getClientManager().changeClientState(client.getId(), true);
    }
  }

  @SneakyThrows
  public TestCase addStepFile(String is_suffix, InputStream is_inputStream) {

    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(activeTestCase != null, NO_ACTIVE_TEST_CASE_MESSAGE);

    TestCaseStep currentStep = activeTestCase.getCurrentStep();

    if (currentStep != null) {
      logger.info("Commenting test case {} [id={}], processing step {} [type={}]...",
              activeTestCase.getName(), activeTestCase.getId(), currentStep.getStepNo(), currentStep.getType());

      TestCaseDefinition testCaseDefinition = activeTestCase.getDefinition();
      File uploadsDirectory = getDefinitionDirectory(activeTestCaseId, testCaseDefinition);
      if (!uploadsDirectory.exists()) {
        uploadsDirectory.mkdirs();
      }
      String stepFilePrefix = getStepFilePrefix(testCaseDefinition, currentStep.getStepNo());
      // Names the upload "<step prefix><suffix>". For definition "Login", step 2 and suffix
      // "_1.png", that is "Testfallergebnis_Login___2____1.png". An existing file with that name
      // is overwritten.
      File uploadFile = new File(uploadsDirectory, stepFilePrefix + is_suffix);
      // Compares canonical paths element by element, so a suffix that climbs out of the definition
      // directory, such as "/../../x", is rejected before anything is written.
      Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(
        uploadFile.getCanonicalFile().toPath().startsWith(uploadsDirectory.getCanonicalFile().toPath()),
        "Invalid file suffix.");
      // Only the output stream is closed here; the input stream stays open for the caller.
      try (OutputStream os_outputStream = new FileOutputStream(uploadFile);) {
        StreamUtils.copy(is_inputStream, os_outputStream);
        os_outputStream.flush();
      }

      logger.info("Commenting test case {} [id={}], processing step {} [type={}]... DONE",
              activeTestCase.getName(), activeTestCase.getId(), currentStep.getStepNo(), currentStep.getType());
    }

    return activeTestCase;
  }

  /**
   * Deletes the current step's uploads, matched by the same prefix addStepFile and addComment use.
   */
  public void removeStepFiles() {

    try {
      Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(activeTestCase != null, NO_ACTIVE_TEST_CASE_MESSAGE);

      TestCaseStep currentStep = activeTestCase.getCurrentStep();

      if (currentStep != null) {
        logger.info("Remove commenting files for test case {} [id={}], processing step {} [type={}]...",
                activeTestCase.getName(), activeTestCase.getId(), currentStep.getStepNo(), currentStep.getType());

        TestCaseDefinition testCaseDefinition = activeTestCase.getDefinition();
        File uploadsDirectory = getDefinitionDirectory(activeTestCaseId, testCaseDefinition);
        if (uploadsDirectory.exists()) {
          String stepFilePrefix = getStepFilePrefix(testCaseDefinition, currentStep.getStepNo());
          File[] stepFiles = uploadsDirectory.listFiles((File is_file) -> is_file.getName().startsWith(stepFilePrefix));

          // The first failed delete ends the loop, and the catch below only logs it as a warning,
          // so later files remain.
          for (File stepFile : stepFiles) {
            Files.delete(stepFile.toPath());
          }
        }

        logger.info("Remove commenting files for test case {} [id={}], processing step {} [type={}]... DONE",
                activeTestCase.getName(), activeTestCase.getId(), currentStep.getStepNo(), currentStep.getType());
      }
    } catch (RuntimeException | IOException is_e) {
      logger.warn("Could not delete all comment step files after an error occured.", is_e);
    }
  }
}
