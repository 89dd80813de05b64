/*
 * REST resource for the NFDM application, built on EhcResource: it lists the Antwortverhalten
 * options and extends the inherited EHC validation with checks on the DPE and NFD data sets. For
 * each of the two sets, already decoded data is used as is. Otherwise the encoded string is
 * converted with stringToObject, cast to the expected type and stored back into the request's EHC
 * before validation. The inherited, DPE and NFD ValidationResults are then combined by
 * mergeValidationResult.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.nfd.Antwortverhalten;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.nfdm.DpeValidator;
import de.prinotor.puppetry.domain.validation.nfdm.NfdValidator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/nfd/")
public class NFDCardEndpoint extends EhcResource {

    private static final Logger LOG = LoggerFactory.getLogger(NFDCardEndpoint.class);

    public NFDCardEndpoint(PuppetryController puppetryController) {
        super(puppetryController);
    }

    @GET
    @Path("antwortverhalten")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<Antwortverhalten, String> getPinStatus() {
        Map<Antwortverhalten, String> result;
        // Orders entries by numeric code rather than declaration order. TreeMap treats equal codes
        // as one key, so two constants sharing a code would leave a single entry: the first
        // constant as key, with the later one's message.
        Comparator<Antwortverhalten> comparing = Comparator.comparingInt(Antwortverhalten::getCode);
        result = new TreeMap<>(comparing);
        for (Antwortverhalten type : Antwortverhalten.values()) {
            result.put(type, type.getMessage());
        }
        return result;
    }

    @Override
    @POST
    @Path("warnings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ValidationResult validateEHC(EHC ehc) {
        // The inherited checks run first, then DPE and NFD. The two helpers write decoded data
        // into ehc, so validation also changes the passed object.
        ValidationResult result = super.validateEHC(ehc);
        ValidationResult dpeResult = validateDpe(ehc);
        ValidationResult nfdResult = validateNfd(ehc);
        return mergeValidationResult(result, dpeResult, nfdResult);
    }

    private ValidationResult validateDpe(EHC ehc) {
        // getNfdm() and getDpeDetails() are called outside the try, so a missing NFDM section is
        // not covered by the empty-object fallback below.
        if (ehc.getNfdm().getDpeDetails().getData() == null) {
            try {
                DatensatzPersoenlicheErklaerung data = (DatensatzPersoenlicheErklaerung) stringToObject(ehc.getNfdm().getDpeDetails().getEncodedData());
                ehc.getNfdm().getDpeDetails().setData(data);
            } catch (IOException | ClassNotFoundException | NullPointerException e) {
                LOG.error("Unable to decode DPE Data. Create empty DPE-Object. Reason: " + e.getMessage(), e);
                // On an IOException, ClassNotFoundException or NullPointerException while
                // decoding, an empty object is stored, so the validator never receives null.
                ehc.getNfdm().getDpeDetails().setData(new DatensatzPersoenlicheErklaerung());
            }
        }
        DpeValidator validator = new DpeValidator();
        return validator.validate(ehc.getNfdm().getDpeDetails().getData());
    }

    private ValidationResult validateNfd(EHC ehc) {
        // Mirrors validateDpe for the Notfalldaten data set, with the same decode-or-empty
        // fallback.
        if (ehc.getNfdm().getNfdDetails().getData() == null) {
            try {
                Notfalldaten data = (Notfalldaten) stringToObject(ehc.getNfdm().getNfdDetails().getEncodedData());
                ehc.getNfdm().getNfdDetails().setData(data);
            } catch (IOException | ClassNotFoundException | NullPointerException e) {
                LOG.error("Unable to decode NFD Data. Create empty NFD-Object. Reason: " + e.getMessage(), e);
                ehc.getNfdm().getNfdDetails().setData(new Notfalldaten());
            }
        }
        NfdValidator validator = new NfdValidator();
        return validator.validate(ehc.getNfdm().getNfdDetails().getData());
    }

    /**
     * Identifies this resource as NFDM to the EhcResource base class.
     */
    @Override
    Application getApplication() {
        return Application.NFDM;
    }
}
