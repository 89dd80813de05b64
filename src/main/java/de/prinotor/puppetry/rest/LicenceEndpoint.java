/*
 * Serves a single GET under /licence/ that returns the licence read for a fixed product key from
 * the licence manager singleton. A licence failure or any runtime exception is logged and turned
 * into an HTTP 500 response whose plain-text body carries the error message.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceException;
import de.prinotor.commons.licence.LicenceManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoint providing the licence.
 */
@Path("/licence/")
public class LicenceEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(LicenceEndpoint.class);

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Licence getLicence() {
        try {
            return LicenceManager.getInstance().getLicence("de.prinotor.kops");
        } catch (RuntimeException | LicenceException e) {
            // The same text is logged and sent as the response body, so the client sees the cause
            // message.
            String errorMessage = "Unable to get licence. Reason: " + e.getMessage();
            LOG.error(errorMessage, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(errorMessage)
                            .type(MediaType.TEXT_PLAIN)
                            .build());
        }
    }

}
