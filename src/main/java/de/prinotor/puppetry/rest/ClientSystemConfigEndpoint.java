/*
 * Exposes a REST resource under /clientsystem/ for listing, reading, editing and validating client
 * systems, and for uploading, generating, downloading and removing their truststores. Each per-id
 * handler splits on one fixed id literal. That id means the standard client system, which the
 * ConnectorConfigurator rebuilds on every call from its own settings; any other id is looked up in
 * the ClientManager. Handlers that change state call controller.saveConfig right after the change,
 * and most then pass the resulting system to validateClientSystem so the response carries its
 * warnings. Failures are logged and turned into WebApplicationException responses with a
 * plain-text body.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.ClientManager;
import de.prinotor.puppetry.controller.ConnectorConfigurator;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.rest.util.UploadHandler;
import de.prinotor.puppetry.rest.validation.ClientSystemWithValidationResults;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.ws.Holder;

import org.apache.commons.configuration.ConfigurationException;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/clientsystem/")
public class ClientSystemConfigEndpoint {

    /**
     * Logger shared by every handler; each error path logs its message together with the cause
     * before building the HTTP error.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ClientSystemConfigEndpoint.class);

    /**
     * Single entry point to the ConnectorConfigurator, the ClientManager and saveConfig; the
     * endpoint keeps no other state, so every request reads current values through it.
     */
    private final PuppetryController controller;

    public ClientSystemConfigEndpoint(final PuppetryController controller) {
        this.controller = controller;
    }

    /**
     * Returns the complete list of {@link ClientSystem}.
     *
     * @return a list of {@link ClientSystem}
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> getClientSystems() {

        // One plain map per system, so the JSON carries only the summary keys set below rather
        // than the whole ClientSystem, including its authentication data.
        final List<Map<String, Object>> result = new ArrayList<>();

        // The standard client system is always added first and is built fresh here, so it appears
        // even though the ClientManager does not return it. With two managed systems the response
        // has three entries.
        final List<ClientSystem> clientSystems = new ArrayList<>();
        clientSystems.add(controller.getConnectorConfigurator().createStandardClientSystem());
        clientSystems.addAll(controller.getClientManager().getClientSystems());

        for (final ClientSystem clientSystem : clientSystems) {
            final Map<String, Object> clientSystemData = new HashMap<>();
            clientSystemData.put("id", clientSystem.getId());
            clientSystemData.put("label", clientSystem.getClientSystemId());
            clientSystemData.put("protected", clientSystem.isProtected());
            clientSystemData.put("standard", clientSystem.isStandard());
            clientSystemData.put("description", clientSystem.getDescription());
            // Runs the full validation for each listed system and keeps only the boolean; a list
            // call therefore costs one validation per system.
            clientSystemData.put("hasWarnings", validateClientSystem(clientSystem).hasWarnings());
            result.add(clientSystemData);
        }
        return result;
    }

    /**
     * Returns the {@link ClientSystem} with the given id.
     *
     * @param id the id of the {@link ClientSystem}
     * @return the {@link ClientSystem} with its validation results
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ClientSystemWithValidationResults getClientSystem(@PathParam("id") final String id) {
        // Any RuntimeException from the lookup, the standard-system build or the validation is
        // reported as 400 with the bare exception message as body.
        try {
            ClientSystem clientSystem;
            // The fixed id selects the standard system, which is rebuilt from the configurator
            // rather than stored by the ClientManager.
            if ("00000000-0000-0000-0000-000000000000".equals(id)) {
                clientSystem = controller.getConnectorConfigurator().createStandardClientSystem();
            }
            else {
                clientSystem = controller.getClientManager().getClientSystemById(id);;
            }
            ValidationResult validationResult = validateClientSystem(clientSystem);
            return new ClientSystemWithValidationResults(clientSystem, validationResult);

        }
        catch (RuntimeException e) {
            final String msg = "Unable to get ClientSystem. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Upload a file to the service. Requires a Multipart PUT request with a file
     * in field "file".
     *
     * @param uploadedInputStream the input stream to read from
     * @param fileDetail          the file meta data
     */
    @PUT
    @Path("{id}/authentication/truststore")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void uploadFile(@PathParam("id") final String id, @FormDataParam("file") final InputStream uploadedInputStream,
                           @FormDataParam("file") final FormDataContentDisposition fileDetail) {

        // Shares its PUT path with generateTruststore; because of its @Consumes, only
        // multipart/form-data requests are matched to this method.
        try {

            // The upload consumers cannot throw checked exceptions, so each one stores its failure
            // in this mutable holder. A captured local must be effectively final, so a plain
            // variable could not be assigned inside the lambda.
            final Holder<Exception> exception = new Holder<>();

            // Standard system: the truststore goes into the configurator. Only a RuntimeException
            // from setTruststore is captured in that branch.
            if ("00000000-0000-0000-0000-000000000000".equals(id)) {
                final ConnectorConfigurator connectorConfigurator = controller.getConnectorConfigurator();
                UploadHandler.save(uploadedInputStream, fileDetail,
                    (filename, content) -> {
                        try {
                            connectorConfigurator.setTruststore(filename, content);
                        }
                        catch (RuntimeException ex) {
                            // UploadHandler.save() accepts only consumer that do not throw Exceptions, so catch and wrap it here
                            exception.value = ex;
                        }
                    });
            }
            else {

                // Managed system: it is looked up before the upload, so an unknown id fails here
                // and reaches the outer catch without any upload being attempted.
                final ClientSystem clientSystem = controller.getClientManager().getClientSystemById(id);
                final ClientManager clientManager = controller.getClientManager();
                UploadHandler.save(uploadedInputStream, fileDetail,
                    (filename, content) -> {
                        try {
                            clientManager.changeTruststore(clientSystem, filename, content);
                        }
                        catch (ConfigurationException ex) {
                            // UploadHandler.save() accepts only consumer that do not throw Exceptions, so catch and wrap it here
                            exception.value = ex;
                        }
                    });
            }

            // A failure recorded by either consumer stops the request before saveConfig, so
            // nothing is persisted after a rejected truststore.
            if (exception.value != null) {
                final String msg = "Unable to set truststore. Reason: " + exception.value.getMessage();
                LOG.error(msg, exception.value);
                throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
            }

            controller.saveConfig();
        }
        catch (final WebApplicationException ex) {
            throw ex;
        }
        catch (RuntimeException | ConfigurationException ex) {
            final String msg = "Unable to set truststore. Reason: " + ex.getMessage();
            LOG.error(msg, ex);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Builds a new truststore instead of accepting an upload and stores it under the fixed name
     * generated-truststore.p12. Any failure, whether lookup, key generation or saving, is answered
     * with 404 and the bare exception message.
     */
    @PUT
    @Path("{id}/authentication/truststore")
    @Produces(MediaType.APPLICATION_JSON)
    public ClientSystemWithValidationResults generateTruststore(@PathParam("id") final String id) {
        try {

            ClientSystem clientSystem;
            final String uploadedFileName = "generated-truststore.p12";
            if ("00000000-0000-0000-0000-000000000000".equals(id)) {
                // The standard system has no ClientSystem id to use, so this fixed name is passed
                // to createTruststore instead; managed systems use their getClientSystemId value.
                final String clientSystemName = "Primaersystem";
                final byte[] truststore = KeyStoreUtils.createTruststore(clientSystemName);
                final ConnectorConfigurator connectorConfigurator = controller.getConnectorConfigurator();
                connectorConfigurator.setTruststore(uploadedFileName, truststore);
                // Rebuilt after setTruststore so that the returned system and its validation
                // reflect the new truststore.
                clientSystem = connectorConfigurator.createStandardClientSystem();
            }
            else {
                clientSystem = controller.getClientManager().getClientSystemById(id);
                final String clientSystemName = clientSystem.getClientSystemId();
                final byte[] truststore = KeyStoreUtils.createTruststore(clientSystemName);
                controller.getClientManager().changeTruststore(clientSystem, uploadedFileName, truststore);
            }

            // Persists only after the truststore has been stored for either branch, then validates
            // the same system object that is returned.
            controller.saveConfig();
            ValidationResult validationResult = validateClientSystem(clientSystem);
            return new ClientSystemWithValidationResults(clientSystem, validationResult);
        }
        catch (final RuntimeException | ConfigurationException | KeyException | InvalidKeySpecException | NoSuchAlgorithmException
                | KeyStoreException | CertificateException | IOException ex) {
            final String msg = "Could not generate truststore. Reason: " + ex.getMessage();
            LOG.error(msg, ex);
            throw new WebApplicationException(
                Response.status(Response.Status.NOT_FOUND).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Streams the raw truststore bytes as a download named after the stored truststore name.
     */
    @GET
    @Path("{id}/authentication/truststore")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getTruststore(@PathParam("id") final String id) {
        try {

            ClientSystem clientSystem;
            if ("00000000-0000-0000-0000-000000000000".equals(id)) {
                clientSystem = controller.getConnectorConfigurator().createStandardClientSystem();
            }
            else {
                clientSystem = controller.getClientManager().getClientSystemById(id);
            }

            final AuthenticationData authenticationData = clientSystem.getAuthenticationData();
            String truststoreName = authenticationData.getTruststoreName();
            // A null or empty stored name falls back to default.jks, so the Content-Disposition
            // header always has a file name.
            if (truststoreName == null || truststoreName.isEmpty()) {
                truststoreName = "default.jks";
            }

            final byte[] truststore = authenticationData.getTruststore();

            // A missing or zero-length truststore gives 404 rather than an empty download.
            if (truststore == null || truststore.length < 1) {
                final String msg = "No default truststore";
                LOG.error("No default truststore");
                throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND).entity("No default truststore").type(MediaType.TEXT_PLAIN).build());
            }

            final Response.ResponseBuilder responseBuilder = Response.ok(truststore);
            // The file name is inserted unquoted, so a stored name containing spaces or semicolons
            // reaches the header as it is.
            responseBuilder.header("Content-Disposition", "attachment; filename=" + truststoreName);
            return responseBuilder.build();
        }

        catch (final WebApplicationException ex) {
            throw ex;
        }
        catch (final RuntimeException ex) {
            final String msg = "Unable to get truststore. Reason: " + ex.getMessage();
            LOG.error(msg, ex);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @DELETE
    @Path("{id}/authentication/truststore")
    @Produces(MediaType.APPLICATION_JSON)
    public ClientSystemWithValidationResults removeTruststore(@PathParam("id") final String id) {
        try {

            ClientSystem clientSystem;
            // Standard system: passing null for both name and content clears the truststore in the
            // configurator, and the rebuilt system then reflects the removal.
            if ("00000000-0000-0000-0000-000000000000".equals(id)) {
                // Inside this block the local controller shadows the field and is the
                // ConnectorConfigurator; after the block the field is used again for saveConfig.
                final ConnectorConfigurator controller = this.controller.getConnectorConfigurator();
                controller.setTruststore(null, null);
                clientSystem = controller.createStandardClientSystem();
            }
            else {
                // Managed system: the lookup comes first, so an unknown id fails before anything
                // is removed. Any failure in either branch is answered with 404.
                final ClientManager clientManager = this.controller.getClientManager();
                clientSystem = clientManager.getClientSystemById(id);
                clientManager.removeTruststore(clientSystem);
            }

            // This is the PuppetryController field again, because the shadowing local ends with
            // the block above.
            controller.saveConfig();
            ValidationResult validationResult = validateClientSystem(clientSystem);
            return new ClientSystemWithValidationResults(clientSystem, validationResult);
        }
        catch (final RuntimeException | ConfigurationException ex) {
            final String msg = "Could not delete truststore. Reason: " + ex.getMessage();
            LOG.error(msg, ex);
            throw new WebApplicationException(
                Response.status(Response.Status.NOT_FOUND).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Updates an existing {@link ClientSystem}.
     *
     * @param id         "clientsystem-id"
     * @param clientSystem the client system to update
     * @return return updated client
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ClientSystemWithValidationResults editClientSystem(@PathParam("id") final String id, final ClientSystem clientSystem) {
        // The path id only chooses the branch; in the managed branch updateClientSystem receives
        // the request body alone.
        try {

            ClientSystem result;
            if ("00000000-0000-0000-0000-000000000000".equals(id)) {
                // For the standard system only the username and password from the body are
                // applied; every other field of the submitted ClientSystem is ignored.
                final AuthenticationData authenticationData = clientSystem.getAuthenticationData();
                controller.getConnectorConfigurator().setDefaultCredentials(authenticationData.getUsername(), authenticationData.getPassword());
                result = controller.getConnectorConfigurator().createStandardClientSystem();
            }
            else {
                result = controller.getClientManager().updateClientSystem(clientSystem);
            }
            // Saved before validation, so a validation failure still leaves the update persisted
            // while the client receives 400.
            controller.saveConfig();

            ValidationResult validationResult = validateClientSystem(result);
            return new ClientSystemWithValidationResults(result, validationResult);
        }
        catch (RuntimeException | ConfigurationException e) {
            final String msg = "Unable to update ClientSystem. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Reachable both as POST /clientsystem/warnings for an unsaved system and directly by every
     * handler above. Each call delegates to the ClientManager, so list, read and update responses
     * all report warnings the same way.
     */
    @POST
    @Path("warnings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ValidationResult validateClientSystem(final ClientSystem clientSystem) {
        return controller.getClientManager().validateClientSystem(clientSystem);
    }
}
