/*
 * Reads and updates the user profile through the ProfileController taken from the
 * PuppetryController at construction. A PUT returns whatever profile the controller's saveProfile
 * returns. Any runtime failure while saving is logged and answered with a 500 whose plain-text
 * body carries the reason.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.ProfileController;
import de.prinotor.puppetry.domain.config.UserProfile;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/profile/")
public class ProfileEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(ProfileEndpoint.class);

    private final ProfileController controller;

    public ProfileEndpoint(PuppetryController puppetryController) {
        this.controller = puppetryController.getProfileController();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public UserProfile getUserProfile() {
        return this.controller.getInfo();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public UserProfile setUserProfile(UserProfile profile) {
        try {
            // The response body is the controller's return value from saving, which is not
            // necessarily the object the client sent.
            return this.controller.saveProfile(profile);
        } catch (RuntimeException e) {
            String message = "Unable to update profile. Reason: " + e.getMessage();
            LOG.error(message, e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).type(MediaType.TEXT_PLAIN).build());
        }
    }
}
