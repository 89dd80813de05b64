/*
 * Exposes Puppetry's log output over HTTP in two groups: file downloads and a live call log. For
 * file downloads, a type from a fixed whitelist is mapped to a folder under ./logs, and the
 * endpoint returns either one log file or the whole folder as a zip; both are read fully into
 * memory before sending. The live-log endpoints delegate to the CallLogController fetched once in
 * the constructor, to list, count, query and delete recorded calls. Failures become
 * WebApplicationExceptions with a plain-text message: 404 for unknown types, files, ids or
 * expressions, and 500 for read or runtime errors.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.CallLogController;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.livelog.LogEntry;
import de.prinotor.puppetry.rest.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource of logger endpoint (e.g. download Puppetry logs).
 */
@Path("/log/")
public class LogEndpoint {

    /**
     * Whitelist of log types. getLogFolder rejects any other value before it becomes part of a
     * path, and getTypes returns this same list, so clients see exactly the accepted names.
     */
    private static final List<String> TYPES = Arrays.asList("base", "soap", "interface");
    private static final Logger LOG = LoggerFactory.getLogger(LogEndpoint.class);
    /**
     * Media type of every error body built here, so messages reach clients as plain text rather
     * than in the endpoint's JSON or octet-stream type.
     */
    private static final String TEXT_PLAIN = "text/plain";

    /**
     * Shared by all live-log endpoints and taken from the PuppetryController once, so every
     * request works on the same call log.
     */
    private final CallLogController callController;

    public LogEndpoint(PuppetryController puppetryController) {
        this.callController = puppetryController.getCallLogController();
    }

    // ######### Logfiles Download #########


    /**
     * Get log types
     *
     * @return JSON response with types
     */
    @Path("typ")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getTypes() {
        return TYPES;
    }

    /**
     * Download Puppetry logfile
     *
     * @return Response stream with logfile content; otherwise an HTTP error
     */
    @Path("{type}")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getLogFile(@PathParam("type") String type) {

        // Called outside the try below, so its 404 for an unknown type goes out as is instead of
        // being caught and turned into a 500.
        File logFolder = getLogFolder(type);
        // For type "soap" this resolves to ./logs/soap/puppetry-soap.log.
        File file = new File(logFolder, "puppetry-" + type + ".log");
        // getLogFolder lets a missing folder through, so this check is what answers 404 when
        // either the folder or the file is absent.
        if (!file.exists()) {
            String message = Formatter.format("Log file for type [{}] does not exists!", type);
            LOG.error(message);
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(message).type(TEXT_PLAIN).build());
        }

        try {
            // The whole file is loaded into memory before the response is built; an IOException or
            // runtime failure while reading becomes a 500 with the reason in the body.
            ResponseBuilder builder = Response.ok(Files.readAllBytes(file.toPath()));
            builder.header("Content-Disposition", "attachment; filename=" + file.getName());
            return builder.build();
        } catch (RuntimeException | IOException e) {
            String message = "Unable to get logfiles. Reason: " + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(TEXT_PLAIN).build());
        }
    }

    /**
     * Download Puppetry logfiles for a log type in one zip file.
     *
     * @return Response stream with logfiles content; otherwise an HTTP error
     */
    @Path("{type}/folder")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getZippedLogFolder(@PathParam("type") String type) {

        // As in getLogFile, the type check runs before the try, so its 404 is not rewrapped as a
        // 500.
        File logFolder = getLogFolder(type);
        try {
            ResponseBuilder builder = Response.ok(ZipUtils.zipDirectoryToBytes(logFolder));
            // The download name comes from the folder, e.g. type "base" gives puppetry-base.zip.
            builder.header("Content-Disposition", "attachment; filename=puppetry-" + logFolder.getName() + ".zip");
            return builder.build();
        } catch (RuntimeException | IOException e) {
            String message = "Unable to get logfiles. Reason: " + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(TEXT_PLAIN).build());
        }
    }

    // ######### SOAP Log #########

    @Path("interface/live")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<LogEntry> getLiveInterfaceLog() {
        // Returns the controller's collection as the controller hands it back; no filtering
        // happens here.
        return this.callController.getCalls();
    }

    @Path("interface/live/{id}/request")
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public String getLiveInterfaceLogRequest(
            @PathParam("id") String id) {
        try {
            // An id with no stored call yields a 404 thrown inside the try; the first catch logs
            // it and rethrows it unchanged.
            Optional<CallContext> ctx = getCallContext(id);
            if (ctx.isPresent()) {
                return ctx.get().getSoapMessage();
            }
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } catch (WebApplicationException e) {
            // WebApplicationException is a RuntimeException, so this catch has to stay before the
            // general one; it keeps the 404 status instead of letting it become a 500.
            String message = "Unable to get SOAP request for id" + id + ". Reason: " + e.getMessage();
            LOG.error(message, e);
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure, e.g. from the controller or getSoapMessage, is logged and
            // reported as a 500 with a plain-text reason.
            String message = "Unable to get SOAP request for id" + id + ". Reason: " + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(TEXT_PLAIN).build());
        }
    }

    @Path("interface/live/{id}/response")
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public String getLiveInterfaceLogResponse(
            @PathParam("id") String id
    ) {
        try {
            // Same lookup and error mapping as the request endpoint, but returns the stored
            // response of the call.
            Optional<CallContext> ctx = getCallContext(id);
            if (ctx.isPresent()) {
                return ctx.get().getResponse();
            }
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } catch (WebApplicationException e) {
            String message = "Unable to get SOAP request for id" + id + ". Reason: " + e.getMessage();
            LOG.error(message, e);
            throw e;
        } catch (RuntimeException e) {
            String message = "Unable to get SOAP response for id" + id + ". Reason: " + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(TEXT_PLAIN).build());
        }
    }

    /**
     * Accepts either a numeric or a textual id. "42" is looked up through getCall(long). "abc", or
     * a value too large for a long such as "99999999999999999999", fails parsing and falls back to
     * getCall(String).
     */
    private Optional<CallContext> getCallContext(String id) {
        Optional<CallContext> ctx;
        try {
            long identifier = Long.parseLong(id);
            ctx = this.callController.getCall(identifier);
        } catch (NumberFormatException nfe) {
            ctx = callController.getCall(id);
        }
        return ctx;
    }

    @Path("interface/live/count")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public int getLiveInterfaceLogCount() {
        // Counts getAllCalls, which is a separate controller method from the getCalls used by the
        // listing endpoint.
        return callController.getAllCalls().size();
    }

    @Path("interface/live/{mandant}/{clientsystem}/{workplace}/count")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public int getLiveInterfaceLogMethodCount(
            @PathParam("mandant") String mandant,
            @PathParam("clientsystem") String clientSystem,
            @PathParam("workplace") String workplace) {

        // The two count overloads differ only in path depth: three segments count calls for
        // mandant, client system and workplace, and four also narrow by method.
        return callController.getCalls(mandant, clientSystem, workplace).size();
    }

    @Path("interface/live/{mandant}/{clientsystem}/{workplace}/{method}/count")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public int getLiveInterfaceLogMethodCount(
            @PathParam("mandant") String mandant,
            @PathParam("clientsystem") String clientSystem,
            @PathParam("workplace") String workplace,
            @PathParam("method") String method) {

        return callController.getCalls(mandant, clientSystem, workplace, method).size();
    }

    @Path("interface/live/{mandant}/{clientsystem}/{workplace}/{method}/request/{expression}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Object getLiveInterfaceLogMethodRequestParam(@PathParam("mandant") String mandant,
                                                        @PathParam("clientsystem") String clientSystem,
                                                        @PathParam("workplace") String workplace,
                                                        @PathParam("method") String method,
                                                        @PathParam("expression") String expression) {

        try {
            // The expression is passed through unchanged. Only an IllegalArgumentException from
            // the controller is mapped, to a 404 with its message as body; other exceptions
            // propagate.
            return callController.getRequestParameter(mandant, clientSystem, workplace, method, expression);
        } catch (IllegalArgumentException e) {
            LOG.error("Unable to retrieve request parameter. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).type(TEXT_PLAIN).build());
        }
    }

    @Path("interface/live/{mandant}/{clientsystem}/{workplace}/{method}/response/{expression}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Object getLiveInterfaceLogMethodResponseParam(@PathParam("mandant") String mandant,
                                                         @PathParam("clientsystem") String clientSystem,
                                                         @PathParam("workplace") String workplace,
                                                         @PathParam("method") String method,
                                                         @PathParam("expression") String expression) {
        try {
            // Same mapping as the request variant, applied to the response side of the matching
            // calls.
            return callController.getResponseParameter(mandant, clientSystem, workplace, method, expression);
        } catch (IllegalArgumentException e) {
            LOG.error("Unable to retrieve response parameter. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).type(TEXT_PLAIN).build());
        }
    }

    @Path("interface/live")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public boolean deleteLiveInterfaceLogMethods() {
        // The controller's boolean result becomes the JSON body.
        return callController.deleteAllCalls();
    }

    @Path("interface/live/{mandant}/{clientsystem}/{workplace}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public boolean deleteLiveInterfaceLogMethods(@PathParam("mandant") String mandant,
                                                 @PathParam("clientsystem") String clientSystem,
                                                 @PathParam("workplace") String workplace) {
        // Deletes only the calls matching the three path values; the boolean comes from the
        // controller.
        return callController.deleteCalls(mandant, clientSystem, workplace);
    }

    /**
     * Validates the type against TYPES and maps it to ./logs/<type>, resolved against the
     * process's working directory.
     */
    private File getLogFolder(String type) {
        if (!TYPES.contains(type)) {
            String message = Formatter.format("Log type [{}] does not exists!", type);
            LOG.error(message);
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(message).type(TEXT_PLAIN).build());
        }

        File folder = new File("./logs/" + type);

        // Only an existing non-directory is rejected; a folder that does not exist is still
        // returned, leaving the callers to deal with it.
        if (folder.exists() && !folder.isDirectory()) {
            String message = Formatter.format("Log folder for type [{}] does not exists!", type);
            LOG.error(message);
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(message).type(TEXT_PLAIN).build());
        }

        return folder;
    }
}
