/*
 * Exposes REST operations on EHC card configurations, limited to the application that
 * getApplication reports for this endpoint. Every operation goes through the controller's card
 * service. The writing operations (add, edit, rename, remove) call controller.saveConfig
 * afterwards so the change is persisted. Each response that carries a single EHC pairs it with a
 * fresh ValidationResult from validateEHC. Failures in the card service or while saving are logged
 * and returned as a 400 response whose plain-text body is the exception message.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.rest.dto.EhcOverview;
import de.prinotor.puppetry.rest.validation.EHCWithValidationResults;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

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

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * un-typisierte Ressource für EHC.
 */
public abstract class EhcResource extends AbstractCardConfigEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(EhcResource.class);

    /**
     * Shared by all endpoints here, which use it to reach the card service and to persist the
     * configuration through saveConfig.
     */
    final PuppetryController controller;

    public EhcResource(final PuppetryController controller) {
        this.controller = controller;
    }

    /**
     * Deserialisiert ein Base64-kodiertes Java-Objekt.
     */
    static Object stringToObject(final String base64String) throws IOException, ClassNotFoundException {

        // Base64.getDecoder().decode throws IllegalArgumentException if the text is not valid
        // Base64, before any stream is opened.
        final byte[] objbytes = Base64.getDecoder().decode(base64String);
        final ByteArrayInputStream bais = new ByteArrayInputStream(objbytes);
        final ObjectInputStream ois = new ObjectInputStream(bais);
        // readObject rebuilds the object graph from the bytes and throws ClassNotFoundException if
        // a class named in the stream cannot be loaded.
        final Object obj = ois.readObject();
        ois.close();
        return obj;
    }

    /**
     * Liefert alle EHCs für die vorgegebene Anwendung.
     *
     * @return Alle EHC.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<EhcOverview> getEHCs() {

        // Keeps only the EHCs whose application equals this endpoint's; Objects.equals also treats
        // two null applications as equal.
        final List<EhcOverview> result = new ArrayList<>();

        for (final EHC ehc : controller.getCardService().getEHCs2()) {
            if (Objects.equals(ehc.getApplication(), getApplication())) {
                // Each overview runs a full validation just to fill its hasWarnings flag, so
                // building the list costs one validation per matching EHC.
                result.add(new EhcOverview(ehc.getId(), ehc.getLabel(), ehc.getDescription(), ehc.isProtected(),
                        validateEHC(ehc).hasWarnings()));
            }
        }

        return result;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public EHCWithValidationResults getEHC(@PathParam("id") final String id) {
        try {
            // Any RuntimeException from the lookup or from the steps below is turned into a 400
            // response by the catch block.
            final EHC ehc = controller.getCardService().getEHC(id);

            // optionale Felder werden immer initialisiert
            if (ehc.getNfdm() != null) {
                // Empty emergency-data and personal-declaration records are filled in so the
                // client gets objects rather than null. This changes the EHC returned by the
                // service in place, and nothing here saves it. The code expects getNfdDetails and
                // getDpeDetails to be non-null whenever nfdm is set.
                if (ehc.getNfdm().getNfdDetails().getData() == null) {
                    ehc.getNfdm().getNfdDetails().setData(new Notfalldaten());
                }
                if (ehc.getNfdm().getDpeDetails().getData() == null) {
                    ehc.getNfdm().getDpeDetails().setData(new DatensatzPersoenlicheErklaerung());
                }
            }

            final ValidationResult validationResult = validateEHC(ehc);

            return new EHCWithValidationResults(ehc,  validationResult);
        }
        catch (RuntimeException e) {
            LOG.error("Unable to get EHC. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage())
                                                      .type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Erzeugt neuen EHC.
     */
    @GET
    @Path("new")
    @Produces(MediaType.APPLICATION_JSON)
    public EHCWithValidationResults createEHC() {
        // No try block and no saveConfig here: exceptions are not mapped to 400, and the new EHC
        // is only returned together with its validation result.
        final EHC newEhc = controller.getCardService().createEHC(getApplication());
        final ValidationResult validationResult = validateEHC(newEhc);
        return new EHCWithValidationResults(newEhc, validationResult);
    }

    /**
     * Klont einen EHC.
     */
    @GET
    @Path("{id}/clone")
    @Produces(MediaType.APPLICATION_JSON)
    public EHCWithValidationResults cloneEHC(@PathParam("id") final String id) {
        try {
            // copyEHC declares the checked CloneNotSupportedException, which is caught below
            // together with runtime failures. The copy is not saved by this method.
            final EHC clonedEhc = controller.getCardService().copyEHC(id);

            final ValidationResult validationResult = validateEHC(clonedEhc);

            return new EHCWithValidationResults(clonedEhc, validationResult);
        }
        catch (RuntimeException | CloneNotSupportedException e) {
            LOG.error("Unable to clone EHC. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage())
                                                      .type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public EHCWithValidationResults addEHC(final EHC pEhc) {
        try {

            // Sets the application to this endpoint's, replacing whatever the request body held,
            // so an EHC added here always belongs to this application.
            pEhc.setApplication(this.getApplication());

            final EHC ehc = controller.getCardService().addEHC(pEhc);
            // Saving happens after addEHC has already run. If saveConfig throws
            // ConfigurationException, the client gets a 400 even though the service accepted the
            // EHC.
            controller.saveConfig();

            final ValidationResult validationResult = validateEHC(ehc);

            return new EHCWithValidationResults(ehc, validationResult);
        }
        catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to add EHC. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage())
                                                      .type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public EHCWithValidationResults editEHC(@PathParam("id") final String id, final EHC pEhc) {
        try {
            // The EHC from the request body is handed to updateEHC. The whole configuration is
            // then persisted before the result is validated.
            final EHC ehc = controller.getCardService().updateEHC(pEhc);
            controller.saveConfig();

            final ValidationResult validationResult = validateEHC(ehc);

            return new EHCWithValidationResults(ehc, validationResult);
        }
        catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to update EHC. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage())
                                                      .type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("{id}/label/{newLabel}")
    @Produces(MediaType.APPLICATION_JSON)
    public EHCWithValidationResults renameEHC(@PathParam("id") final String id, @PathParam("newLabel") final String newLabel) {
        try {
            // newLabel comes from a path segment, which JAX-RS URL-decodes by default. An
            // unencoded slash would end the segment, so it cannot be part of the label.
            final EHC ehc = controller.getCardService().renameEHC(id, newLabel);
            controller.saveConfig();

            final ValidationResult validationResult = validateEHC(ehc);

            return new EHCWithValidationResults(ehc, validationResult);
        }
        catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to rename client. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage())
                                                      .type(MediaType.TEXT_PLAIN).build());
        }
    }



    /**
     * Serves both as the POST warnings endpoint, for an EHC the client has not saved, and as the
     * helper the other methods call. It only delegates and writes nothing.
     */
    @POST
    @Path("warnings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ValidationResult validateEHC(EHC pEhc) {
        return controller.getCardService().validateEHC(pEhc);
    }

    @DELETE
    @Path("{id}")
    public void removeEHC(@PathParam("id") final String id, @QueryParam("force") Boolean pForceDelete) {
        try {
            // A missing force query parameter arrives as null and counts as false; ?force=true
            // passes true to the service.
            boolean forceDelete = pForceDelete != null ? pForceDelete : false;
            controller.getCardService().removeEHC(id, forceDelete);
            controller.saveConfig();
        }
        catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to remove EHC. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage())
                                                      .type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Combines the results in argument order. Warning lists are concatenated, while field warnings
     * with the same key are overwritten by the later result. Example: if the first result maps
     * name to A and the second maps name to B, the merged result holds only B under name. With no
     * arguments, an empty ValidationResult is returned.
     */
    ValidationResult mergeValidationResult(final ValidationResult... validationResults) {
        ValidationResult merged = new ValidationResult();
        for (ValidationResult result : validationResults) {
            merged.getFieldWarnings().putAll(result.getFieldWarnings());
            merged.getWarnings().addAll(result.getWarnings());
        }
        return merged;
    }
}
