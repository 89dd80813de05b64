/*
 * Exposes client configuration under /client/ as REST: listing, fetching, creating a default,
 * adding, editing, renaming, removing, validating and resolving references. Every call goes
 * through the controller's client manager. Calls that change clients then call saveConfig, so the
 * change is persisted before the response, and they return the client together with a fresh
 * validation result. Failures from the manager or from saving become HTTP 400 responses whose
 * plain-text body is the exception message.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.resolver.Reference;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.rest.validation.ClientWithValidationResults;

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

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/client/")
public class ClientConfigEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(ClientConfigEndpoint.class);
    private final PuppetryController controller;

    public ClientConfigEndpoint(PuppetryController controller) {
        this.controller = controller;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> getClients() {
        // Builds a flat summary per client instead of returning the client objects. The terminal
        // value is the number of terminals, or 0 when the list is null. hasWarnings comes from a
        // full validation of each client, so one list call runs one validation per client.
        List<Map<String, Object>> result = new ArrayList<>();
        for (Client client : controller.getClientManager().getClients()) {
            Map<String, Object> clientInfo = new HashMap<>();
            clientInfo.put("id", client.getId());
            clientInfo.put("label", client.getLabel());
            clientInfo.put("principalId", client.getPrincipalId());
            clientInfo.put("clientSystemId", client.getClientSystemId());
            clientInfo.put("workplaceId", client.getWorkplaceId());
            clientInfo.put("protected", client.isProtected());
            clientInfo.put("terminal", client.getTerminals() != null ? client.getTerminals().size() : 0);
            ValidationResult validationResult = validateClient(client);
            clientInfo.put("hasWarnings", validationResult.hasWarnings());
            result.add(clientInfo);
        }
        return result;
    }

    @GET
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public ClientWithValidationResults getClient(@PathParam("id") String id) {
        try {
            Client client = controller.getClientManager().getClient(id);
            // Validation sits inside the try, so a failure there also becomes a 400 rather than a
            // server error.
            ValidationResult validationResult = validateClient(client);
            return new ClientWithValidationResults(client, validationResult);
        }
        catch (RuntimeException e) {
            LOG.error("Unable to get Client. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @GET
    @Path("new")
    @Produces({MediaType.APPLICATION_JSON})
    public ClientWithValidationResults createClient() {
        // saveConfig is not called here, so this endpoint does not persist the returned client; a
        // client reaches the configuration through addClient.
        Client newClient = controller.getClientManager().createDefaultClient();
        ValidationResult validationResult = validateClient(newClient);
        return new ClientWithValidationResults(newClient, validationResult);
    }

    /**
     * Add a new client to the puppet box service.
     *
     * @return client dto with validation result
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public ClientWithValidationResults addClient(Client clientDto) {
        try {
            Client client = controller.getClientManager().addClient(clientDto);
            // If saving throws, the manager call has already run, yet the caller still receives a
            // 400.
            controller.saveConfig();
            ValidationResult validationResult = validateClient(client);
            return new ClientWithValidationResults(client, validationResult);
        }
        catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to add client. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Edit an existing client of the puppet box service.
     *
     * @return edited client
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public ClientWithValidationResults editClient(@PathParam("id") String id, Client clientDto) {
        try {
            // The client to update is taken from the request body; the id path parameter is not
            // passed to updateClient. Any exception, checked or not, becomes a 400 here.
            Client client = controller.getClientManager().updateClient(clientDto);
            controller.saveConfig();
            ValidationResult validationResult = validateClient(client);
            return new ClientWithValidationResults(client, validationResult);
        }
        catch (Exception e) {
            LOG.error("Unable to update client. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("{id}/label/{newLabel}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public ClientWithValidationResults renameClient(@PathParam("id") String id, @PathParam("newLabel") String newLabel) {
        try {
            // The client is looked up by the id path parameter and gets newLabel as its label; the
            // request body is not read.
            Client client = controller.getClientManager().renameClient(id, newLabel);
            controller.saveConfig();
            ValidationResult validationResult = validateClient(client);
            return new ClientWithValidationResults(client, validationResult);
        }
        catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to rename client. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @POST
    @Path("warnings")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public ValidationResult validateClient(Client client) {
        // Serves both as the REST warnings check and as the helper the other methods use to attach
        // a validation result. It does not call saveConfig.
        return controller.getClientManager().validateClient(client);
    }

    /**
     * Remove a client from the Puppet Box service.
     *
     * @param id
     * of the client
     */
    @DELETE
    @Path("{id}")
    public void removeClient(@PathParam("id") String id) {
        try {
            // Removal and saving share one try, so a failed save still reports a 400 even though
            // removeClient has already run.
            controller.getClientManager().removeClient(id);
            controller.saveConfig();
        }
        catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to remove Client. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }
    
    @GET
    @Path("{id}/references")
    @Produces({MediaType.APPLICATION_JSON})
    public List<Reference<Client>> resolveClientReferences(@PathParam("id") String id) {
        try {
            // A read-only lookup that calls no saveConfig; only runtime exceptions are mapped to a
            // 400.
            return controller.getClientManager().resolveClientReferences(id);
        }
        catch (RuntimeException e) {
            LOG.error("Unable to resolve Client references. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }
}
