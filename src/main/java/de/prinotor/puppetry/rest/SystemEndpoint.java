/*
 * Returns the controller's system information as JSON at /system/info, mapping any runtime failure
 * to a 400 whose plain-text body is the exception message.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/system/")
public class SystemEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger( SystemEndpoint.class );
    private final PuppetryController controller;



    public SystemEndpoint( PuppetryController controller ) {
        this.controller = controller;
    }



    @GET
    @Path( "info" )
    @Produces( MediaType.APPLICATION_JSON )
    public PuppetryInfo getSystemInfo() {
        try {
            // The info object is fetched from the controller on each request and serialized as
            // returned.
            return this.controller.getInfo();
        }
        catch( RuntimeException e ) {
            String message = "Unable to get info. Reason: " + e.getMessage();
            LOG.error( message, e );
            throw new WebApplicationException( Response.status( Response.Status.BAD_REQUEST ).entity( e.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
        }
    }
}
