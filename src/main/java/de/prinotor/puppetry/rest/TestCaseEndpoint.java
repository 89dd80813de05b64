/*
 * Serves test case sets and their test cases as a JAX-RS resource, turning controller data into
 * JSON maps, driving one active test run step by step, and returning reports and logs as downloads
 * or ZIP archives. Every endpoint delegates to the TestCaseController and ProfileController taken
 * from the PuppetryController at construction. Many endpoints first enforce the test-case licence
 * feature, and all of them log failures and rethrow them as WebApplicationException with a
 * plain-text body. The testrun endpoints act on whichever test case the controller currently holds
 * as active, and a failure in the next, execute, validate or comment step cancels that run. The
 * ZIP endpoints resolve or generate their files up front, but build the archive only when the
 * container calls StreamingOutput.write.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.commons.licence.LicenceException;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.puppetry.controller.ProfileController;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.TestCaseController;
import de.prinotor.puppetry.controller.testcase.ActiveTestCaseView;
import de.prinotor.puppetry.domain.ProductInfo;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.UserProfile;
import de.prinotor.puppetry.domain.config.testcase.MetaData;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCases;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;
import de.prinotor.puppetry.domain.helper.test.TestCasesSummary;
import de.prinotor.puppetry.domain.runtime.testcase.TestCase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

import lombok.SneakyThrows;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang3.EnumUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Method paths below are relative to this root. Where a literal path and a template path both fit,
 * JAX-RS picks the one with more literal characters. So GET {setid}/testcase/pslist is served by
 * getPSNamesAndVersionsList, not by getTestCase with id "pslist".
 */
@Path("/testcaseset/")
public class TestCaseEndpoint {
    /**
     * Message prefixes shared by several catch blocks; the exception message is appended to them
     * for the log entry.
     */
    private static final String UNABLE_TO_EXECUTE_TEST_CASE_STEP_REASON = "Unable to execute test case step. Reason: ";
    private static final String UNABLE_TO_GET_TEST_CASE_REASON = "Unable to get TestCase. Reason: ";
    private static final String UNABLE_GET_TEST_CASES_REASON = "Unable get test cases. Reason: ";
    private static final String UNABLE_TO_GET_LOGFILES_REASON = "Unable to get logfiles. Reason: ";
    private static final Logger LOG = LoggerFactory.getLogger(TestCaseEndpoint.class);

    /**
     * The endpoint keeps no state of its own besides these two controllers, so all run state,
     * including the active test case, lives in the controller.
     */
    private final TestCaseController testCaseController;
    private final ProfileController profileController;

    /**
     * Both sub-controllers are fetched once here, so the PuppetryController must already have them
     * set up when this resource is created.
     */
    public TestCaseEndpoint(PuppetryController controller) {
        this.testCaseController = controller.getTestCaseController();
        this.profileController = controller.getProfileController();
    }

    /**
     * Lists the sets that belong to one application, each rendered by the private
     * getTestCaseSet(TestCases) so the list and the single-set endpoint produce the same JSON
     * shape.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> getTestCaseSets(@PathParam("setid") final String id, @QueryParam("context") final String applicationCode) {
        try {
            List<Map<String, Object>> tests = new ArrayList<>();
            // The licence check runs before any controller work. A LicenceException is mapped to
            // 400 just like a RuntimeException.
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());

            // EnumUtils.getEnum returns null for a missing or unknown name, so both cases fall
            // back to VSDM below. For example, ?context=foo lists the VSDM sets.
            Optional<Application> opt = Optional.ofNullable(EnumUtils.getEnum(Application.class, applicationCode));
            for (TestCases tc : testCaseController.getTestCasesList()) {
                // Objects.equals lets a set with a null application be skipped rather than throw.
                if (Objects.equals(tc.getApplication(), opt.orElse(Application.VSDM))) {
                    tests.add(getTestCaseSet(tc));
                }
            }

            return tests;
        } catch (RuntimeException | LicenceException e) {
            LOG.error(UNABLE_GET_TEST_CASES_REASON + e.getMessage(), e);
            // The single-argument createWebAppException always answers 400 with the exception
            // message as text.
            throw createWebAppException(e);
        }
    }

    @GET
    @Path("{setid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> getTestCaseSet(final @PathParam("setid") String id) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            // Resolves the set by id, then reuses the private mapper so the fields match those in
            // the list response.
            return getTestCaseSet(testCaseController.findTestCases(id));
        } catch (RuntimeException | LicenceException e) {
            LOG.error(UNABLE_TO_GET_TEST_CASE_REASON + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    /**
     * Builds the JSON map for one set. The label repeats the id, and the summary is computed
     * freshly from the controller on every call.
     */
    private Map<String, Object> getTestCaseSet(TestCases cases) {
        Map<String, Object> tset = new HashMap<>();
        tset.put("id", cases.getId());
        tset.put("label", cases.getId());
        tset.put("protected", cases.isProtected());
        TestCasesSummary summary = testCaseController.createSummary(cases.getId());
        // The result is true only when the successful count equals the number of test cases. With
        // 3 of 5 successful it is false; an empty set gives 0 == 0 and is true.
        tset.put("result", summary.getSuccessful() == summary.getTestCases().size());
        tset.put("summary", summary);
        return tset;
    }

    @GET
    @Path("{setid}/testcase")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> getTestCases(final @PathParam("setid") String setId) {
        try {
            List<Map<String, Object>> tests = new ArrayList<>();
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());

            // Each definition is passed through the private getTestCase together with setId,
            // because log, metadata and report lookups need the set as well as the definition.
            for (TestCaseDefinition testCase : testCaseController.getTestCaseDefinitions(setId)) {
                tests.add(getTestCase(setId, testCase));
            }

            return tests;
        } catch (RuntimeException | LicenceException e) {
            LOG.error(UNABLE_GET_TEST_CASES_REASON + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    @GET
    @Path("{setid}/testcase/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> getTestCase(@PathParam("setid") String setId, @PathParam("id") final String id) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            return getTestCase(setId, testCaseController.findTestCaseDefinition(setId, id));
        } catch (RuntimeException | LicenceException e) {
            LOG.error(UNABLE_TO_GET_TEST_CASE_REASON + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    /**
     * Merges the static definition (names, descriptions, steps) with per-run state read from
     * files: whether a base log exists, the stored metadata, and whether a report file exists.
     */
    private Map<String, Object> getTestCase(String setId, TestCaseDefinition testCase) {
        Map<String, Object> test = new HashMap<>();
        test.put("id", testCase.getId());
        // Both label and name carry the test case name; the label key keeps the same shape as the
        // set maps.
        test.put("label", testCase.getName());
        test.put("name", testCase.getName());
        test.put("shortDescription", testCase.getShortDescription());
        test.put("description", testCase.getDescription());
        test.put("optional", testCase.isOptional());
        test.put("steps", testCase.getSteps());
        test.put("hasLog", testCaseController.getBaseLogFile(setId, testCase).exists());

        MetaData metaData = testCaseController.readMetaData(setId, testCase);
        test.put("lastResult", metaData.isResult());
        test.put("lastRun", metaData.getExecutionTime());
        test.put("unsupported", metaData.isUnsupportedFlag());

        // getReportFile can return null, so the null check comes before exists() to avoid a
        // NullPointerException.
        File report = testCaseController.getReportFile(metaData, testCase);
        test.put("hasReport", report != null && report.exists());

        return test;
    }

    @DELETE
    @Path("{setid}/testcase/reports")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> resetTestCases(@PathParam("setid") String setId) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            testCaseController.clearTestCaseLogs(setId);
            return getTestCaseSet(setId);
        } catch (RuntimeException | LicenceException e) {
            LOG.error(UNABLE_TO_GET_TEST_CASE_REASON + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    @DELETE
    @Path("{setid}/testcase/{id}/report")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> resetTestCase(@PathParam("setid") String setId, @PathParam("id") final String id) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            testCaseController.deleteTestCaseData(setId, id);
            return getTestCase(setId, id);
        } catch (RuntimeException | LicenceException e) {
            LOG.error(UNABLE_TO_GET_TEST_CASE_REASON + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    @PUT
    @Path("{setid}/testcase/{id}/unsupported/{flag}")
    public void setUnsupportedFlag(@PathParam("setid") String setId, @PathParam("id") String id, @PathParam("flag") boolean unsupportedFlag) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            MetaData metaData;
            // The two MetaData constructions differ only in the third argument, which carries the
            // flag; the set id is passed through and the other fields are null or false.
            if (unsupportedFlag) {
                metaData = new MetaData(null, false, true, setId, null, null, null);
            } else {
                metaData = new MetaData(null, false, false, setId, null, null, null);
            }
            testCaseController.writeMetaData(setId, id, metaData);
        } catch (RuntimeException | LicenceException e) {
            LOG.error("Unable to set unsupported flag. Reason: " + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    @POST
    @Path("{setid}/testcase/{id}/start")
    @Produces(MediaType.APPLICATION_JSON)
    public TestCase startTestCase(@PathParam("setid") String setId, @PathParam("id") final String id) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            // The controller returns the TestCase it started, which is sent back as JSON.
            // ConfigurationException is also caught here because startTestCase declares it.
            return testCaseController.startTestCase(setId, id);
        } catch (RuntimeException | ConfigurationException | LicenceException e) {
            LOG.error("Unable to start test case. Reason: " + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    @GET
    @Path("testrun/active")
    @Produces(MediaType.APPLICATION_JSON)
    public ActiveTestCaseView getActiveTestCase() {
        try {
            TestCase tc = testCaseController.getActiveTestCase();
            // When no run is active the method returns null, which JAX-RS answers with 204 No
            // Content rather than an error.
            if (tc == null) {
                return null;
            }

            return new ActiveTestCaseView(tc, testCaseController.getActiveTestCaseId());
        } catch (RuntimeException e) {
            LOG.error("Unable to get active TestCase. Reason: " + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    @POST
    @Path("testrun/complete")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> completeTestCase() {
        Map<String, Object> m = null;
        try {
            // The current user profile is read first and handed to the controller so the run can
            // be completed with it.
            UserProfile info = profileController.getInfo();
            testCaseController.completeTestCase(info);
        } catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to complete test case. Reason: " + e.getMessage(), e);
            throw createWebAppException(e);
        }
        return m;
    }

    @POST
    @Path("testrun/cancel")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> cancelTestCase() {
        Map<String, Object> m = null;
        try {
            // Also called from the step endpoints' catch blocks. If cancelling fails there, its
            // WebApplicationException leaves the catch block in place of the one for the original
            // error.
            testCaseController.cancelTestCase();
        } catch (RuntimeException e) {
            LOG.error("Unable to cancel test case. Reason: " + e.getMessage(), e);
            throw createWebAppException(e);
        }
        return m;
    }

    @POST
    @Path("testrun/next")
    @Produces(MediaType.APPLICATION_JSON)
    public TestCase nextTestCaseStep() {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            // Unlike the other handlers, the step endpoints catch any Exception, so checked
            // exceptions from the controller are also turned into a 400.
            return testCaseController.advanceStep();
        } catch (Exception e) {
            LOG.error("Unable to go to next test case step. Reason: " + e.getMessage(), e);
            // Cancelling before rethrowing ensures a failed step leaves no active run behind;
            // later testrun calls then see no active test case.
            cancelTestCase();
            throw createWebAppException(e);
        }
    }

    @POST
    @Path("testrun/execute")
    @Produces(MediaType.APPLICATION_JSON)
    public TestCase executeTestCaseStep() {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            // Runs the current step of the active test case and returns the updated TestCase;
            // failures are handled the same way as in nextTestCaseStep.
            return testCaseController.executeCurrentStep();
        } catch (Exception e) {
            LOG.error(UNABLE_TO_EXECUTE_TEST_CASE_STEP_REASON + e.getMessage(), e);
            cancelTestCase();
            throw createWebAppException(e);
        }
    }

    @POST
    @Path("testrun/validate")

    @Produces(MediaType.APPLICATION_JSON)
    public TestCase validateTestCaseStep() {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            // Validates the current step of the active run; on any failure the run is cancelled
            // and a 400 is returned.
            return testCaseController.validateCurrentStep();
        } catch (Exception e) {
            LOG.error(UNABLE_TO_EXECUTE_TEST_CASE_STEP_REASON + e.getMessage(), e);
            cancelTestCase();
            throw createWebAppException(e);
        }
    }

    @POST
    @Path("testrun/comment")
    @Produces(MediaType.APPLICATION_JSON)
    public TestCase commentTestCaseStep(ValidationResult validationResult) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            return testCaseController.addComment(validationResult);
        } catch (Exception e) {
            LOG.error(UNABLE_TO_EXECUTE_TEST_CASE_STEP_REASON + e.getMessage(), e);
            cancelTestCase();
            throw createWebAppException(e);
        }
    }

    /**
     * The default mapping sends 400 Bad Request; callers that need another status use the
     * two-argument overload.
     */
    protected WebApplicationException createWebAppException(Exception e) {
        return createWebAppException(Status.BAD_REQUEST, e);
    }

    protected WebApplicationException createWebAppException(Status status, Exception e) {
        // Only the exception message is sent to the client, and the full exception goes to the log
        // at the call sites.
        return createWebAppException(status, e.getMessage());
    }

    /**
     * Builds the error response as text/plain so the message reaches the client verbatim instead
     * of being serialised as JSON.
     */
    private WebApplicationException createWebAppException(Status status, String message) {
        return new WebApplicationException(
                Response.status(status)
                    .entity(message).type(MediaType.TEXT_PLAIN)
                    .build());
    }

    @PUT
    @Path("testrun/{id}/step/{step}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void uploadFile(@PathParam("id") final String testcaseId, @PathParam("step") final int stepNr, @FormDataParam("file") final InputStream inputStream, @FormDataParam("file") FormDataContentDisposition fileDetail) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            // A random UUID is put directly in front of the base name, for example uuid +
            // "trace.log", so repeated uploads of the same file name do not collide.
            String uuid = UUID.randomUUID().toString();
            testCaseController.addStepFile(uuid + baseFileName(fileDetail.getFileName()), inputStream);
        } catch (Exception e) {
            // On any failure all collected step files are removed, not just the one being
            // uploaded, and the client gets a 500.
            testCaseController.removeStepFiles();
            String msg = "Die Datei [" + fileDetail.getFileName() + "] konnte nicht hochgeladen werden: " + e.getMessage();
            LOG.error(msg, e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Strips any directory part a client sends with the file name, using either separator.
     * "C:\\dir\\a.txt" becomes "a.txt"; for "a.txt" the index is -1 and substring(0) returns the
     * whole name.
     */
    private static String baseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(idx + 1);
    }

    @GET
    @Path("{setid}/testcase/{id}-logs.zip")
    @Produces("application/zip")
    public StreamingOutput getLogFile(@PathParam("setid") String setId, @PathParam("id") String id) {

        TestCaseDefinition example = testCaseController.findTestCaseDefinition(setId, id);
        File baseFile = testCaseController.getBaseLogFile(setId, example);
        File soapFile = testCaseController.getSoapLogFile(setId, example);
        File connectorFile = testCaseController.getInterfaceLogFile(setId, example);

        // The existence check happens before any body is written, so a missing base log can still
        // be answered with a proper 404.
        if (!baseFile.exists()) {
            String msg = Formatter.format("Log file [{}] does not exists!", baseFile);
            LOG.error(msg);
            throw createWebAppException(Status.NOT_FOUND, msg);
        }

        try {
            return new StreamingOutput() {
                @Override
                @SneakyThrows
                public void write(OutputStream output) {
                    try {
                        // Entry names combine a type prefix with the file name, for example
                        // "SOAP-" plus the SOAP log's name, so files with equal names from
                        // different logs stay distinct in the archive.
                        ZipOutputStream zip = new ZipOutputStream(output);
                        addEntry(baseFile, "Base", zip);
                        addEntry(soapFile, "SOAP", zip);
                        addEntry(connectorFile, "Interface", zip);
                        // Closing the ZipOutputStream writes the archive's central directory,
                        // which a valid ZIP needs; it also closes the underlying response stream.
                        zip.flush();
                        zip.close();
                    } catch (RuntimeException e) {
                        String msg = "Unable to return logfile. Reason: " + e.getMessage();
                        LOG.error(msg, e);
                        throw createWebAppException(Status.INTERNAL_SERVER_ERROR, msg);
                    }
                }

                @SneakyThrows
                protected void addEntry(File file, String type, ZipOutputStream zip) {
                    // A missing SOAP or interface log is skipped, so the archive can hold one to
                    // three entries.
                    if (file != null && file.exists()) {
                        ZipEntry entry = new ZipEntry(type + "-" + file.getName());
                        zip.putNextEntry(entry);
                        // Each file is read completely into memory before it is written to the
                        // entry.
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
            };

        } catch (RuntimeException e) {
            String msg = UNABLE_TO_GET_LOGFILES_REASON + e.getMessage();
            LOG.error(msg, e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR, msg);
        }
    }

    @GET
    @Path("{setid}/testcase/{id}/report")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getProtocolFile(@PathParam("setid") final String setId, @PathParam("id") String id) {

        // The report's location is derived from the stored metadata, so the metadata is read
        // before the file is resolved.
        TestCaseDefinition testCase = testCaseController.findTestCaseDefinition(setId, id);
        MetaData metaData = testCaseController.readMetaData(setId, testCase);
        File report = testCaseController.getReportFile(metaData, testCase);
        // A null or missing report results in 404. Formatter inserts the file, which may be null,
        // into the message.
        if (report == null || !report.exists()) {
            String msg = Formatter.format("Report file [{}] does not exists!", report);
            LOG.error(msg);
            throw createWebAppException(Status.NOT_FOUND, msg);
        }

        try {
            ResponseBuilder response = Response.ok(Files.readAllBytes(report.toPath()));
            // Content-Disposition makes clients save the bytes as a download named after the
            // report file.
            response.header("Content-Disposition", "attachment; filename=" + report.getName());
            return response.build();
        } catch (RuntimeException | IOException e) {
            String msg = UNABLE_TO_GET_LOGFILES_REASON + e.getMessage();
            LOG.error(msg, e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR, msg);
        }
    }

    @GET
    @Path("{setid}/testcase/report/pdf")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getPDFReport(@PathParam("setid") final String setId) {

        try {
            UserProfile profile = profileController.getInfo();
            // The PDF report is generated on each request from the current user profile;
            // getSummary then handles the missing-file and read-error cases.
            File report = testCaseController.generateReport(setId, profile);
            return getSummary(report);
        } catch (RuntimeException e) {
            String msg = e.getMessage();
            LOG.error(msg, e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR, msg);
        }
    }

    @GET
    @Path("{setid}/testcase/pslist")
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> getPSNamesAndVersionsList(@PathParam("setid") final String setId) {
        try {
            LicenceManager.getInstance().enforceFeature("de.prinotor.kops", ProductInfo.Features.TEST_CASE.code());
            Set<String> result = new HashSet<>();
            for (TestCaseDefinition testCase : testCaseController.getTestCaseDefinitions(setId)) {
                MetaData metaData = testCaseController.readMetaData(setId, testCase);
                // Only test cases with an execution time contribute, so those never run add no
                // label.
                if (metaData.getExecutionTime() != null) {
                    // Empty and null count the same. Name "X" with version "1" gives "X 1", name
                    // only gives "X Version k.A.", version only gives "Name k.A. 1", and neither
                    // gives "k.A.".
                    if ((metaData.getReportPSName() != null && !metaData.getReportPSName().isEmpty())
                        && (metaData.getReportPSVersion() != null && !metaData.getReportPSVersion().isEmpty())
                    ) {
                        result.add(metaData.getReportPSName() + " " + metaData.getReportPSVersion());
                    } else if (metaData.getReportPSName() != null && !metaData.getReportPSName().isEmpty()) {
                        result.add(metaData.getReportPSName() + " Version k.A.");
                    } else if (metaData.getReportPSVersion() != null && !metaData.getReportPSVersion().isEmpty()) {
                        result.add("Name k.A. " + metaData.getReportPSVersion());
                    } else {
                        result.add("k.A.");
                    }
                }
            }

            UserProfile profile = profileController.getInfo();
            // The profile's pair is added only when both name and version are non-empty; there is
            // no placeholder for a partial profile.
            if (profile.getPsName() == null || profile.getPsName().isEmpty() || profile.getPsVersion() == null || profile.getPsVersion().isEmpty()) {
                // do nothing
            } else {
                result.add(profile.getPsName() + " " + profile.getPsVersion());
            }
            return result;
        } catch (RuntimeException | LicenceException e) {
            LOG.error(UNABLE_GET_TEST_CASES_REASON + e.getMessage(), e);
            throw createWebAppException(e);
        }
    }

    @GET
    @Path("{setid}/testcase/Testbericht_BestKonfPS.zip")
    @Produces("application/zip")
    public StreamingOutput getZIPReport(@PathParam("setid") String setId) {
        // The report is generated before the StreamingOutput is returned, so failures during
        // generation propagate before any ZIP bytes are sent.
        UserProfile profile = profileController.getInfo();
        File reportFile = testCaseController.generateReport(setId, profile);
        File testSetDir = testCaseController.getTestCaseDirectory(setId);

        try {
            return new StreamingOutput() {
                @Override
                @SneakyThrows
                public void write(OutputStream output) {
                    try {
                        ZipOutputStream zip = new ZipOutputStream(output);
                        // The generated report goes in at the archive root because its type is
                        // null; it still passes through the ".pdf" filter in addEntry.
                        addEntry(null, reportFile, zip);

                        // Only direct subdirectories of the set directory are scanned; each
                        // contributes its files under a folder with the subdirectory's name. Plain
                        // files at the top level are not added.
                        for (File sub : testSetDir.listFiles()) {
                            String type = sub.getName();
                            if (sub.isDirectory()) {
                                File[] listFiles = sub.listFiles();
                                for (File log : listFiles) {
                                    addEntry(type, log, zip);
                                }
                            }
                        }

                        zip.flush();
                        zip.close();
                    } catch (RuntimeException e) {
                        String msg = "Unable to return reports. Reason: " + e.getMessage();
                        LOG.error(msg, e);
                        throw createWebAppException(Status.INTERNAL_SERVER_ERROR, msg);
                    }
                }

                @SneakyThrows
                protected void addEntry(String type, File file, ZipOutputStream zip) {
                    // Only files ending in ".pdf" are archived, for the root report as well as for
                    // files in the subdirectories.
                    if (file != null && file.exists() && file.getName().endsWith(".pdf")) {
                        // A null type puts the file at the root; otherwise the entry becomes, for
                        // example, "sub/name.pdf".
                        ZipEntry entry = new ZipEntry((type != null ? type + "/" : "") + file.getName());
                        zip.putNextEntry(entry);
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
            };
        } catch (RuntimeException e) {
            String msg = UNABLE_TO_GET_LOGFILES_REASON + e.getMessage();
            LOG.error(msg, e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    @GET
    @Path("{setid}/testcase/Testuebersicht_informell.zip")
    @Produces("application/zip")
    public StreamingOutput getZIPSummary(@PathParam("setid") String setId) {
        // Both summary files are generated up front. The XLS report needs only the set id, while
        // the PDF report also takes the current user profile.
        File xlsReportFile = testCaseController.generateXlsReport(setId);
        UserProfile profile = profileController.getInfo();
        File pdfReportFile = testCaseController.generatePdfReport(setId, profile);
        File testSetDir = testCaseController.getTestCaseDirectory(setId);

        try {
            return new StreamingOutput() {
                @Override
                @SneakyThrows
                public void write(OutputStream output) {
                    try {
                        ZipOutputStream zip = new ZipOutputStream(output);
                        // With a null type these root entries skip the ".pdf" filter, so the XLS
                        // file is included here unlike in getZIPReport.
                        addEntry(null, xlsReportFile, zip);
                        addEntry(null, pdfReportFile, zip);

                        for (File sub : testSetDir.listFiles()) {
                            String type = sub.getName();
                            if (sub.isDirectory()) {
                                File[] listFiles = sub.listFiles();
                                for (File log : listFiles) {
                                    addEntry(type, log, zip);
                                }
                            }
                        }

                        zip.flush();
                        zip.close();
                    } catch (RuntimeException e) {
                        String msg = "Unable to return reports. Reason: " + e.getMessage();
                        LOG.error(msg, e);
                        throw createWebAppException(Status.INTERNAL_SERVER_ERROR, msg);
                    }
                }

                @SneakyThrows
                protected void addEntry(String type, File file, ZipOutputStream zip) {
                    // The ".pdf" filter applies only to files under a subdirectory. Root files
                    // with a null type are added as long as they exist.
                    if (file != null && file.exists() && (type == null || file.getName().endsWith(".pdf"))) {
                        ZipEntry entry = new ZipEntry((type != null ? type + "/" : "") + file.getName());
                        zip.putNextEntry(entry);
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
            };
        } catch (RuntimeException e) {
            String msg = UNABLE_TO_GET_LOGFILES_REASON + e.getMessage();
            LOG.error(msg, e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR, msg);
        }
    }

    @GET
    @Path("{setid}/testcase/summary/xls")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getXLSSummary(@PathParam("setid") final String setId) {
        // The XLS summary is generated per request; getSummary answers 404 if no file results.
        File report = testCaseController.generateXlsReport(setId);
        return getSummary(report);
    }

    @GET
    @Path("{setid}/testcase/summary/pdf")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getPDFSummary(@PathParam("setid") final String setId) {
        UserProfile profile = profileController.getInfo();
        // The PDF summary is generated per request from the current user profile and sent through
        // the same download helper as the XLS summary.
        File report = testCaseController.generatePdfReport(setId, profile);
        return getSummary(report);
    }

    /**
     * Shared download helper. It answers 404 when the file is null or missing, otherwise it
     * returns the whole file as an attachment named after it.
     */
    private Response getSummary(File report) {
        if (report == null || !report.exists()) {
            String msg = Formatter.format("Report file [{}] does not exists!", report);
            LOG.error(msg);
            throw new WebApplicationException(
                Response.status(Status.NOT_FOUND).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }

        try {
            // The whole file is read into memory. An IOException from the read becomes a 500 with
            // the log-file message prefix.
            ResponseBuilder response = Response.ok(Files.readAllBytes(report.toPath()));
            response.header("Content-Disposition", "attachment; filename=" + report.getName());
            return response.build();
        } catch (RuntimeException | IOException e) {
            String msg = UNABLE_TO_GET_LOGFILES_REASON + e.getMessage();
            LOG.error(msg, e);
            throw createWebAppException(Status.INTERNAL_SERVER_ERROR, msg);
        }
    }

}
