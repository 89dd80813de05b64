/*
 * Serves the REST resource under /healthcard/ for SMC-B card configurations, turning each HTTP
 * call into a call on the controller's card service. Label lookups map enum constants to their
 * display labels. Read calls return a card wrapped with its validation warnings. Write calls
 * change the card through the service, then call controller.saveConfig(), then validate the
 * result. Any failure is logged and returned as HTTP 400 with the exception message as plain text,
 * built by createException.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.Admission;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.komle.KomLeData;
import de.prinotor.puppetry.domain.resolver.Reference;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.rest.validation.SMCBWithValidationResults;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

@Path("/healthcard/")
public class HealthCardConfigEndpoint extends AbstractCardConfigEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(HealthCardConfigEndpoint.class);

    /**
     * The controller instance used to perform each operation
     */
    final protected PuppetryController controller;

    public HealthCardConfigEndpoint(final PuppetryController controller) {
        this.controller = controller;
    }

    @GET
    @Path("admission")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<Admission, String> getAdmissions() {
        // An EnumMap keeps keys in the enum's declaration order, so the JSON lists the admissions
        // in that order.
        Map<Admission, String> results = new EnumMap<Admission, String>(Admission.class);
        for (Admission admission : Admission.values()) {
            results.put(admission, admission.getLabel());
        }
        return results;
    }

    @GET
    @Path("pinstatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<PINStatus, String> getPinStatus() {
        Map<PINStatus, String> results = new EnumMap<PINStatus, String>(PINStatus.class);
        for (PINStatus pinStatus : PINStatus.values()) {
            results.put(pinStatus, pinStatus.getLabel());
        }
        return results;
    }

    @GET
    @Path("qes-pinstatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<PINStatus, String> getQESPinStatus() {
        Map<PINStatus, String> results = new EnumMap<PINStatus, String>(PINStatus.class);
        // Only the five statuses in QES_STATS are offered. Because the map is an EnumMap, they
        // come out in declaration order, not in array order.
        for (PINStatus pinStatus : QES_STATS) {
            results.put(pinStatus, pinStatus.getLabel());
        }
        return results;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> getSMCBs() {
        List<Map<String, Object>> cardDTOs = new ArrayList<Map<String, Object>>();
        for (SMCB card : controller.getCardService().getSMCBs()) {
            // Cards are listed only when their application equals getApplication(). In this class
            // that is null, so only cards without an application pass, and subclasses that
            // override it get their own filter.
            Application application = getApplication();
            if (Objects.equals(application, card.getApplication())) {
                Map<String, Object> cardDTO = new HashMap<String, Object>();
                cardDTO.put("id", card.getId());
                cardDTO.put("label", card.getLabel());
                cardDTO.put("description", card.getDescription());
                cardDTO.put("protected", card.isProtected());
                // This branch runs only when getApplication() returns KOM_LE, which this class's
                // own override never does. An empty KomLeData goes under "komLeData", and
                // "hasPOP3Account" is added only when the card has KomLe data with a POP3 account.
                if (Application.KOM_LE.equals(application)) {
                    cardDTO.put("komLeData", new KomLeData());
                    if (card.getKomLeData() != null) {
                        if (card.getKomLeData().getPop3Account() != null) {
                            cardDTO.put("hasPOP3Account",
                                    card.getKomLeData().getPop3Account().isEnabled());
                        }
                    }
                }
                // Each listed card is validated in full here, so the list costs one validation per
                // matching card.
                cardDTO.put("hasWarnings", validateSMCB(card).hasWarnings());
                cardDTOs.add(cardDTO);
            }
        }
        return cardDTOs;
    }

    /**
     * JAX-RS prefers literal path segments such as "new", "admission" and "warnings" over the {id}
     * template, so those requests never reach this method.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public SMCBWithValidationResults getSMCB(@PathParam("id") String id) {
        try {
            SMCB c = controller.getCardService().getSMCB(id);
            ValidationResult warnings = validateSMCB(c);
            return new SMCBWithValidationResults(c, warnings);
        } catch (RuntimeException e) {
            LOG.error("Unable to get SMCB. Reason: " + e.getMessage(), e);
            // Lookup and validation failures alike become a 400 response carrying e.getMessage(),
            // which may be null.
            throw createException(e);
        }
    }

    @GET
    @Path("{id}/references")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Reference<SMCB>> getSMCBReferences(@PathParam("id") String id) {
        try {
            return controller.getCardService().getSmcbReferences(id);
        } catch (RuntimeException e) {
            LOG.error("Unable to get SMCB references. Reason: " + e.getMessage(), e);
            throw createException(e);
        }
    }

    @GET
    @Path("new")
    @Produces(MediaType.APPLICATION_JSON)
    public SMCB createSMCB() {
        // The return type is SMCB, so the wrapper returned below must itself be an SMCB for this
        // to compile. The new card is built for getApplication(), which here is null.
        final SMCB smcb = controller.getCardService().createSMCB(getApplication());
        final ValidationResult warnings = validateSMCB(smcb);
        return new SMCBWithValidationResults(smcb, warnings);
    }

    @GET
    @Path("{id}/clone")
    @Produces(MediaType.APPLICATION_JSON)
    public SMCBWithValidationResults cloneSMCB(@PathParam("id") String id) {
        try {
            final SMCB smcb = controller.getCardService().copySMCB(id);
            final ValidationResult warnings = validateSMCB(smcb);
            return new SMCBWithValidationResults(smcb, warnings);
        } catch (RuntimeException | CloneNotSupportedException e) {
            LOG.error("Unable to clone SMCB. Reason: " + e.getMessage(), e);
            throw createException(e);
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SMCBWithValidationResults addSMCB(SMCB smcb) {
        try {
            SMCB card = controller.getCardService().addSMCB(smcb);
            // saveConfig runs only after the service accepts the card, so the config is saved with
            // the card in it. If saving fails, the service call has already returned and the
            // caller still gets a 400.
            controller.saveConfig();
            ValidationResult warnings = validateSMCB(card);
            return new SMCBWithValidationResults(card, warnings);
        } catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to add SMCB. Reason: " + e.getMessage(), e);
            // Builds the same 400 plain-text response that createException builds.
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).
                            entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SMCBWithValidationResults editSMCB(@PathParam("id") String id, SMCB smcb) {
        try {
            // The card to update is taken from the request body; the path id is not passed to the
            // service.
            SMCB c = controller.getCardService().updateSMCB(smcb);
            controller.saveConfig();
            ValidationResult warnings = validateSMCB(c);
            return new SMCBWithValidationResults(c, warnings);
        } catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to update SMCB. Reason: " + e.getMessage(), e);
            throw createException(e);
        }
    }

    @PUT
    @Path("{id}/label/{newLabel}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SMCBWithValidationResults renameSMCB(@PathParam("id") String id,
                                                @PathParam("newLabel") String newLabel) {
        try {
            SMCB c = controller.getCardService().renameSMCB(id, newLabel);
            controller.saveConfig();
            ValidationResult warnings = validateSMCB(c);
            return new SMCBWithValidationResults(c, warnings);
        } catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to rename client. Reason: " + e.getMessage(), e);
            throw createException(e);
        }
    }

    @POST
    @Path("warnings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ValidationResult validateSMCB(SMCB client) {
        return controller.getCardService().validateSMCB(client);
    }

    @DELETE
    @Path("{id}")
    public void removeSMCB(@PathParam("id") String id,
                           @QueryParam("force") Boolean force) {
        try {
            // A missing force query parameter arrives as null and is treated as false.
            controller.getCardService().removeSMCB(id, ((force != null) ? force.booleanValue() : false));
            controller.saveConfig();
        } catch (RuntimeException | ConfigurationException e) {
            LOG.error("Unable to remove SMCB. Reason: " + e.getMessage(), e);
            throw createException(e);
        }
    }

    @Override
    Application getApplication() {
        return null;
    }

    /**
     * Builds the 400 response that all handlers except addSMCB use. The body is the exception's
     * plain-text message.
     */
    protected WebApplicationException createException(Exception e) {
        return new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST).
                        entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
    }

    /**
     * The statuses offered by getQESPinStatus.
     */
    private static final PINStatus[] QES_STATS = new PINStatus[]{PINStatus.RETRY_COUNTER, PINStatus.WRONG_PIN,
            PINStatus.PASSWORD_DISABLED, PINStatus.PASSWORD_DISABLED_WRONG_PIN, PINStatus.LAST_CHANCE};
}
