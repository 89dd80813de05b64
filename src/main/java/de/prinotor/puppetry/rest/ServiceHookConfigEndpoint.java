/*
 * Serves service-hook configuration for runtime clients under the same /runtime/client root as the
 * runtime endpoints. One group of GET endpoints lists enum catalogues: connector services, the
 * methods of a service, a method's expected errors, and interception kinds. These come back as
 * maps keyed by the enum constant, each entry holding the constant and its display name. The other
 * group reads, creates, adds, updates, toggles, validates, removes and resolves references of
 * hooks through the contact service. Changing calls mutate in memory, write the whole runtime data
 * with saveConfig, then validate and return the hook with its result; failures become a 400
 * carrying the exception message.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.commons.licence.LicenceException;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Interception;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.config.hook.ConService;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.resolver.Reference;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.rest.validation.ServiceHookWithValidationResults;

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

@Path("/runtime/client")
public class ServiceHookConfigEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger( ServiceHookConfigEndpoint.class );

    /**
     * Gives access to the client manager, contact service and connector; it is read on every call.
     */
    private final PuppetryController controller;

    public ServiceHookConfigEndpoint( PuppetryController controller ) {
        this.controller = controller;
    }

    @GET
    @Path( "servicehook/service" )
    @Produces( MediaType.APPLICATION_JSON )
    public Map<ConService, Map<String, Object>> getConnectorServices() {
        // Keyed by the ConService constant itself; each entry holds that constant as "value" and
        // its getName text as "label".
        final Map<ConService, Map<String, Object>> servicesJsonData = new HashMap<>();
        for( ConService service : ConService.values() ) {
            final Map<String, Object> serviceJsonData = new HashMap<>();
            serviceJsonData.put( "value", service );
            serviceJsonData.put( "label", service.getName() );
            servicesJsonData.put( service, serviceJsonData );
        }
        return servicesJsonData;
    }

    @GET
    @Path( "servicehook/service/{serviceName}/method" )
    @Produces( MediaType.APPLICATION_JSON )
    public Map<ConMethod, Map<String, Object>> getConnectorServiceMethods( @PathParam( "serviceName" ) String serviceName ) {
        final Map<ConMethod, Map<String, Object>> methodsJsonData = new HashMap<>();

        // valueOf needs the exact, case-sensitive constant name and throws
        // IllegalArgumentException for anything else. That exception is not caught in this method,
        // so it is not turned into a 400 as in the hook endpoints.
        final ConService service = ConService.valueOf( serviceName );
        // Only the methods that byService returns for the chosen service are listed.
        for( ConMethod method : ConMethod.byService( service ) ) {

            final Map<String, Object> methodJsonData = new HashMap<>();
            methodJsonData.put( "value", method );
            methodJsonData.put( "label", method.getName() );
            methodsJsonData.put( method, methodJsonData );

        }
        return methodsJsonData;
    }

    @GET
    @Path( "servicehook/service/{serviceName}/method/{methodName}/error" )
    @Produces( MediaType.APPLICATION_JSON )
    public Map<ConError, String> getConnectorServiceMethodErrors( @PathParam( "serviceName" ) String serviceName, @PathParam( "methodName" ) String methodName ) {
        // The method is looked up by its constant name alone, and the listed errors come from its
        // getExpectedErrors.
        final ConMethod method = ConMethod.valueOf( methodName );
        final Map<ConError, String> errorJsonData = new HashMap<>();
        for( ConError error : method.getExpectedErrors() ) {
            // Each value joins code and text with one space; for example, code 42 with text Busy
            // gives "42 Busy".
            errorJsonData.put( error, error.getCode() + " " + error.getErrorText() );
        }
        return errorJsonData;
    }

    @GET
    @Path( "servicehook/interception" )
    @Produces( MediaType.APPLICATION_JSON )
    public Map<Interception, Map<String, Object>> getServiceInterceptions() {
        // Same value and label shape as the service list, built for every Interception constant.
        final Map<Interception, Map<String, Object>> errorJsonData = new HashMap<>();
        for( Interception interception : Interception.values() ) {
            final Map<String, Object> errorItemJsonData = new HashMap<>();
            errorItemJsonData.put( "value", interception );
            errorItemJsonData.put( "label", interception.getName() );
            errorJsonData.put( interception, errorItemJsonData );
        }
        return errorJsonData;
    }

    @GET
    @Path( "{clientId}/servicehook" )
    @Produces( MediaType.APPLICATION_JSON )
    public List<Map<String, Object>> getServiceHooks( @PathParam( "clientId" ) String clientId ) {
        final List<Map<String, Object>> clientsJsonArray = new ArrayList<>();
        // Hooks come from the runtime config of the client that the client manager returns. This
        // method has no catch, so a failing lookup is not mapped to a 400 here.
        final RuntimeClient runtimeClient = this.controller.getClientManager().getRuntimeClient( clientId );
        for( ServiceHook serviceHook : runtimeClient.getRuntimeConfig().getServiceHooks() ) {
            final Map<String, Object> serviceHookJsonData = new HashMap<>();
            serviceHookJsonData.put( "id", serviceHook.getId() );
            serviceHookJsonData.put( "label", serviceHook.getLabel() );
            serviceHookJsonData.put( "service", serviceHook.getService() );
            serviceHookJsonData.put( "active", serviceHook.isActive() );
            serviceHookJsonData.put( "serviceMethod", serviceHook.getServiceMethod() );
            // A hook without an error gets an empty string; otherwise code and text are joined
            // with one space, as in getConnectorServiceMethodErrors.
            serviceHookJsonData.put( "serviceErrorText",
                    (serviceHook.getServiceError() == null) ? "" : serviceHook.getServiceError().getCode() + " " + serviceHook.getServiceError().getErrorText() );
            serviceHookJsonData.put( "delayBefore", serviceHook.getDelayBefore() );
            serviceHookJsonData.put( "delayAfter", serviceHook.getDelayAfter() );
            clientsJsonArray.add( serviceHookJsonData );
        }
        return clientsJsonArray;
    }

    @GET
    @Path( "{clientId}/servicehook/{serviceHookId}" )
    @Produces( MediaType.APPLICATION_JSON )
    public ServiceHookWithValidationResults getServiceHook( @PathParam( "clientId" ) String clientId, @PathParam( "serviceHookId" ) String serviceHookId ) {
        try {
            // The contact service looks the hook up by client and hook id; any runtime failure in
            // the lookup or in validation becomes a 400.
            final ServiceHook serviceHook = this.controller.getContactService().getServiceHook( clientId, serviceHookId );
            final ValidationResult validationResult = validateServiceHook( clientId, serviceHook );
            return new ServiceHookWithValidationResults( serviceHook, validationResult );
        }
        catch( RuntimeException e ) {
            String message = "Unable to get ServiceHook for Client. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    @GET
    @Path( "{clientId}/servicehook/new" )
    @Produces( MediaType.APPLICATION_JSON )
    public ServiceHookWithValidationResults createServiceHook( @PathParam( "clientId" ) String clientId ) {
        // A GET that asks the contact service for a new hook for the client. No saveConfig call
        // follows here, and nothing is caught, so failures are not mapped to a 400.
        final ServiceHook serviceHook = this.controller.getContactService().createServiceHook( clientId );
        final ValidationResult validationResult = validateServiceHook( clientId, serviceHook );
        return new ServiceHookWithValidationResults( serviceHook, validationResult );
    }

    @PUT
    @Path( "{clientId}/servicehook" )
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    public ServiceHookWithValidationResults addServiceHook( @PathParam( "clientId" ) String clientId,
                                                            ServiceHook serviceHook ) {
        try {
            // The parameter is replaced with the hook the contact service returns, so saving,
            // validation and the response all use that returned object and not the request body.
            serviceHook = this.controller.getContactService().addServiceHook( clientId, serviceHook );
            saveConfig();
            final ValidationResult validationResult = validateServiceHook( clientId, serviceHook );
            return new ServiceHookWithValidationResults( serviceHook, validationResult );
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to add ServiceHook for Client. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    @PUT
    @Path( "{clientId}/servicehook/{serviceHookId}" )
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    public ServiceHookWithValidationResults updateServiceHook( @PathParam( "clientId" ) String clientId,
                                                               @PathParam( "serviceHookId" ) String serviceHookId, ServiceHook serviceHook ) {
        try {
            if( false ) {
                throw (LicenceException) null;
            }
            // As in addServiceHook, the returned hook replaces the request body before validating
            // and responding.
            serviceHook = this.controller.getContactService().updateServiceHook( clientId, serviceHook );
            saveConfig();
            final ValidationResult validationResult = validateServiceHook( clientId, serviceHook );
            return new ServiceHookWithValidationResults( serviceHook, validationResult );
        }
        catch( RuntimeException | ConfigurationException | LicenceException e ) {
            String message = "Unable to update ServiceHook for Client. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    @PUT
    @Path( "{clientId}/servicehook/{serviceHookId}/active/{state}" )
    @Produces( MediaType.APPLICATION_JSON )
    public ServiceHookWithValidationResults changeServiceHookState( @PathParam( "clientId" ) String clientId,
                                                                    @PathParam( "serviceHookId" ) String serviceHookId, @PathParam( "state" ) boolean active ) {
        try {
            // The state is switched in memory first; if the save then fails, the switch stays
            // applied while the caller receives a 400.
            final ServiceHook serviceHook = this.controller.getContactService().changeServiceHookState( clientId, serviceHookId, active );
            saveConfig();
            final ValidationResult validationResult = validateServiceHook( clientId, serviceHook );
            return new ServiceHookWithValidationResults( serviceHook, validationResult );
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to change ServiceHook state. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    /**
     * Serves as a POST endpoint that checks an unsaved hook from the request body. It is also the
     * helper the other endpoints call after each change, and it calls no save itself.
     */
    @POST
    @Path( "{clientId}/servicehook/warnings" )
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    public ValidationResult validateServiceHook( @PathParam( "clientId" ) String clientId, ServiceHook serviceHook ) {
        return this.controller.getContactService().validateServiceHook( clientId, serviceHook );
    }

    @DELETE
    @Path( "{clientId}/servicehook/{serviceHookId}" )
    public void removeServiceHook( @PathParam( "clientId" ) String clientId, @PathParam( "serviceHookId" ) String serviceHookId ) {
        try {
            // The hook is removed in memory before saving; the void return gives an empty 204 on
            // success.
            this.controller.getContactService().removeServiceHook( clientId, serviceHookId );
            saveConfig();
        }
        catch( RuntimeException | ConfigurationException e ) {
            String message = "Unable to remove ServiceHook for Client. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }

    /**
     * Same persistence step as in RuntimeEndpoint, but private. The full runtime data is written,
     * and failures are logged and rethrown for the caller's 400 mapping.
     */
    private void saveConfig() throws ConfigurationException {
        LOG.debug( "saveConfig()..." );
        // Stays false unless save returns normally, which the finally log reports.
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

    @GET
    @Path( "{clientId}/servicehook/{serviceHookId}/references" )
    @Produces( MediaType.APPLICATION_JSON )
    public List<Reference<ServiceHook>> resolveServiceHookReferences( @PathParam( "clientId" ) String clientId, @PathParam( "serviceHookId" ) String serviceHookId ) {
        try {
            // Returns the contact service's reference list as is; no save follows, and runtime
            // failures become a 400.
            return this.controller.getContactService().resolveServiceHookReferences( clientId, serviceHookId );
        }
        catch( RuntimeException e ) {
            String message = "Unable to resolve ServiceHook for Client references. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }
}
