/*
 * Exposes the connector's live clients and terminals over REST under /runtime/client. Read
 * endpoints either flatten runtime objects into JSON-ready maps or wrap them with a fresh
 * validation result. PUT endpoints change client activity, terminal connection and card slots.
 * Every mutating endpoint follows the same order: change in-memory state through the client
 * manager or mail service, write the whole runtime data with saveConfig, then validate and return
 * the changed object. Runtime and configuration failures are logged and become a 400 response
 * whose plain-text body is the bare exception message.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.rest.validation.ClientWithValidationResults;
import de.prinotor.puppetry.rest.validation.TerminalWithValidationResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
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

@Path("/runtime/client")
public class RuntimeEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger( RuntimeEndpoint.class );

    /**
     * Every endpoint reaches the connector, client manager and mail service through this
     * controller at call time; nothing is cached in this class.
     */
    private final PuppetryController controller;


    public RuntimeEndpoint( PuppetryController controller ) {
        this.controller = controller;
    }

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    public List<Map<String, Object>> getClients() {
        // Builds one flat map per runtime client, mixing static settings from getClientConfig with
        // live state from getRuntimeConfig; the map keys are the JSON field names the caller sees.
        final List<Map<String, Object>> clientsJsonArray = new ArrayList<>();
        for (final RuntimeClient runtimeClient : this.controller.getConnector().getClients() ) {
            final Map<String, Object> clientsData = new HashMap<>();
            clientsData.put( "id", runtimeClient.getClientConfig().getId() );
            clientsData.put( "label", runtimeClient.getClientConfig().getLabel() );
            clientsData.put( "principalId", runtimeClient.getClientConfig().getPrincipalId() );
            clientsData.put( "clientSystemId", runtimeClient.getClientConfig().getClientSystemId() );
            clientsData.put( "workplaceId", runtimeClient.getClientConfig().getWorkplaceId() );
            clientsData.put( "protected", runtimeClient.getClientConfig().isProtected() );
            // Counts are sent instead of lists: a client whose terminal list is null reports 0,
            // and one with three terminals reports 3. The same null-to-zero rule applies to
            // service hooks on the next line.
            clientsData.put( "terminal", runtimeClient.getClientConfig().getTerminals() == null ? 0 : runtimeClient.getClientConfig().getTerminals().size() );
            clientsData.put( "serviceHook", runtimeClient.getRuntimeConfig().getServiceHooks() == null ? 0 : runtimeClient.getRuntimeConfig().getServiceHooks().size() );
            // Validation runs for each client on every call, so the cost of this list grows with
            // the number of clients; only the warnings flag of the result is sent.
            final ValidationResult validationResult = validateClient( runtimeClient.getClientConfig() );
            clientsData.put( "hasWarnings", validationResult.hasWarnings() );
            clientsData.put( "active",runtimeClient.getRuntimeConfig().isActive() );
            clientsJsonArray.add( clientsData );
        }
        return clientsJsonArray;
    }


    @GET
    @Path( "{clientId}" )
    @Produces( MediaType.APPLICATION_JSON )
    public ClientWithValidationResults getClient( @PathParam( "clientId" ) String clientId ) {
        try {
            // If the connector returns null for an unknown id, the getClientConfig call below
            // throws, and the catch reports it as a 400 like any other runtime failure.
            final RuntimeClient runtimeClient = this.controller.getConnector().getClient( clientId );

            final ValidationResult validationResult = validateClient( runtimeClient.getClientConfig() );

            return new ClientWithValidationResults( runtimeClient, validationResult );
        }
        catch( RuntimeException e ) {
            String message = "Unable to get Client. Reason: " + e.getMessage();
            LOG.error( message, e );
            // The response body carries only the raw exception message as plain text; the longer
            // prefixed message goes to the log alone.
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    @PUT
    @Path( "{clientId}/active/{state}" )
    @Produces( MediaType.APPLICATION_JSON )
    public ClientWithValidationResults changeClientState( @PathParam( "clientId" ) String clientId, @PathParam( "state" ) boolean state ) {
        try {
            // The state change is applied in memory first. If saveConfig then fails, the new state
            // stays applied while the caller receives a 400.
            final RuntimeClient client = controller.getClientManager().changeClientState( clientId, state );
            saveConfig();
            // Validation runs on the client returned by the change, so the warnings describe the
            // state that was just written.
            final ValidationResult validationResult = validateClient( client.getClientConfig() );
            return new ClientWithValidationResults( client, validationResult );
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to change Client state. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    /**
     * List and detail views both go through this helper, so they report warnings from the same
     * client-manager rules.
     */
    private ValidationResult validateClient( Client client ) {
        return controller.getClientManager().validateClient( client );
    }

    @GET
    @Path( "{clientId}/terminal" )
    @Produces( MediaType.APPLICATION_JSON )
    public List<Map<String, Object>> getTerminals( @PathParam( "clientId" ) String clientId ) {
        // Unlike getClient, an unknown client id yields an empty list instead of an error, because
        // the null check skips the loop.
        final List<Map<String, Object>> terminalsJsonArray = new ArrayList<>();
        final RuntimeClient runtimeClient = this.controller.getConnector().getClient( clientId );
        if( runtimeClient != null ) {
            for( RuntimeTerminal runtimeTerminal : runtimeClient.getTerminals() ) {
                terminalsJsonArray.add( createRuntimeTerminalDataMap( runtimeTerminal ) );
            }
        }
        return terminalsJsonArray;
    }

    /**
     * Shared by the terminal list and both card endpoints, so all of them return the same field
     * set. That set is the configured id, ctId, name and protection flag, the live cards and
     * connection flag, and a warnings flag from validateTerminal.
     */
    private Map<String, Object> createRuntimeTerminalDataMap( RuntimeTerminal runtimeTerminal ) {
        final Map<String, Object> terminalData = new HashMap<>();
        terminalData.put( "id", runtimeTerminal.getTerminalConfig().getId() );
        terminalData.put( "ctId", runtimeTerminal.getTerminalConfig().getCtId() );
        terminalData.put( "name", runtimeTerminal.getTerminalConfig().getName() );
        terminalData.put( "protected", runtimeTerminal.getTerminalConfig().isProtected() );
        terminalData.put( "cards", runtimeTerminal.getCards() );
        final ValidationResult validationResult = validateTerminal( runtimeTerminal.getTerminalConfig() );
        terminalData.put( "hasWarnings", validationResult.hasWarnings() );
        terminalData.put( "connected", runtimeTerminal.getRuntimeConfig().isConnected() );
        return terminalData;
    }


    @GET
    @Path( "{clientId}/terminal/{terminalId}" )
    @Produces( MediaType.APPLICATION_JSON )
    public TerminalWithValidationResults getTerminal( @PathParam( "clientId" ) String clientId, @PathParam( "terminalId" ) String terminalId ) {
        try {
            // An unknown client or terminal leaves terminal null here, so the next line throws and
            // the catch answers 400.
            final RuntimeTerminal terminal = this.controller.getConnector().findTerminalById( clientId, terminalId ).orElse( null );
            final ValidationResult validationResult = validateTerminal( terminal.getTerminalConfig() );

            // Only the terminal's configuration is wrapped here, whereas changeTerminalConnection
            // hands the runtime terminal itself to the same wrapper type.
            return new TerminalWithValidationResults( terminal.getTerminalConfig(), validationResult );
        }
        catch( RuntimeException e ) {
            String message = "Unable to get Terminal. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    @PUT
    @Path( "{clientId}/terminal/{terminalId}/connection/{state}" )
    @Produces( MediaType.APPLICATION_JSON )
    public TerminalWithValidationResults changeTerminalConnection( @PathParam( "clientId" ) String clientId, @PathParam( "terminalId" ) String terminalId,
                                                                   @PathParam( "state" ) boolean state ) {
        try {
            // The mail service changes the connection flag in memory; saveConfig then writes the
            // full runtime data including it.
            final RuntimeTerminal terminal = controller.getMailService().setTerminalConnected( clientId, terminalId, state );
            saveConfig();
            final ValidationResult validationResult = validateTerminal( terminal.getTerminalConfig() );
            return new TerminalWithValidationResults( terminal, validationResult );
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to change Terminal state. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    private ValidationResult validateTerminal( Terminal terminal ) {
        return controller.getMailService().validateTerminal( terminal );
    }

    /**
     * Puts a card into a numbered slot. A slot segment that is not an integer fails JAX-RS
     * parameter conversion, which answers 404 before this method runs.
     */
    @PUT
    @Path( "{clientId}/terminal/{terminalId}/{slot}/card/{cardId}" )
    @Produces( MediaType.APPLICATION_JSON )
    public Map<String, Object> insertCard( @PathParam( "clientId" ) String clientId, @PathParam( "terminalId" ) String terminalId,
                                           @PathParam( "slot" ) int slot, @PathParam( "cardId" ) String cardId ) {
        try {
            // result stays null when the mail service returns no terminal, and a JAX-RS method
            // returning null produces an empty 204 response.
            Map<String, Object> result = null;
            final RuntimeTerminal terminal = controller.getMailService().insertCard( clientId, terminalId, slot, cardId );
            if( terminal != null ) {
                result = new HashMap<>();
                // The terminal data is nested under a single "terminal" key instead of being
                // returned bare.
                result.put( "terminal", createRuntimeTerminalDataMap( terminal ) );
            }
            // Saving happens even when no terminal came back, so whatever the mail service changed
            // is still written.
            saveConfig();
            return result;
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to insert card into terminal's slot. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    @PUT
    @Path( "{clientId}/terminal/{terminalId}/{slot}/card/force/{cardId}" )
    @Produces( MediaType.APPLICATION_JSON )
    public Map<String, Object> enforceInsertCard( @PathParam( "clientId" ) String clientId, @PathParam( "terminalId" ) String terminalId,
                                                  @PathParam( "slot" ) int slot, @PathParam( "cardId" ) String cardId ) {
        // eject any card in the referenced slot first, then insert the new card
        try {
            // Only RuntimeException and ConfigurationException are caught, and they are logged at
            // debug level only, so the insert below is attempted however the eject ended.
            controller.getMailService().ejectCard( clientId, terminalId, slot );
        }
        catch( RuntimeException | ConfigurationException e ) {
            // ignore removal failures
            LOG.debug( "Ignoring card eject failure.", e );
        }
        // Reuses the normal insert path, including its saveConfig call and its 400 mapping; the
        // eject above triggers no separate save in this method.
        return insertCard( clientId, terminalId, slot, cardId );
    }

    @PUT
    @Path( "resetContext" )
    public void resetContext() {
        try {
            controller.getMailService().resetContext();
            saveConfig();
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to resetContext. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    @PUT
    @Path( "{clientId}/terminal/{terminalId}/{slot}/card" )
    @Produces( MediaType.APPLICATION_JSON )
    public Map<String, Object> removeCard( @PathParam( "clientId" ) String clientId, @PathParam( "terminalId" ) String terminalId,
                                           @PathParam( "slot" ) int slot ) {
        try {
            Map<String, Object> result = null;
            // Removal is a PUT on the slot path without a card segment. The response has the same
            // shape as insertCard's, including null when no terminal is returned.
            final RuntimeTerminal terminal = controller.getMailService().ejectCard( clientId, terminalId, slot );
            if( terminal != null ) {
                result = new HashMap<>();
                result.put( "terminal", createRuntimeTerminalDataMap( terminal ) );
            }
            saveConfig();
            return result;
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to remove card from terminal's slot. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    /**
     * Writes the connector's full runtime data, not just the changed item, through the
     * ConfigurationManager singleton. Although public, it has no HTTP method annotation, so it is
     * not itself an endpoint. Failures are logged and rethrown so the calling endpoint turns them
     * into a 400.
     */
    public void saveConfig() throws ConfigurationException {
        LOG.debug( "saveConfig()..." );
        // success is set only after save returns, so the finally log reports false whenever save
        // threw.
        boolean success = false;
        try {
            ConfigurationManager.getInstance().save( controller.getConnector().getRuntimeData() );
            success = true;
        }
        catch( ConfigurationException e ) {
            LOG.error( "Unable to save puppetry configuration. Reason: " + e.getMessage(), e );
            throw e;
        }
        finally {
            LOG.debug( "saveConfig()... Done [success={}]", success );
        }
    }

}
