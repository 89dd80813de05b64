/*
 * Serves the AMTS card REST resources under /amts/. Two lookups list the enum values of answer
 * behaviour and lock status together with their messages. A warnings check extends the inherited
 * EHC validation: it first decodes the AMTS payloads when the card does not already carry decoded
 * objects, then runs the MP and Einwilligung validators and merges their results with the base
 * result. Decoding writes back into the passed card, so later reads of that same EHC see the
 * decoded or empty replacement objects.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.amts.AMTSSperrstatus;
import de.prinotor.puppetry.domain.config.card.amts.AmtsAntwortverhalten;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.amts.EinwilligungValidator;
import de.prinotor.puppetry.domain.validation.amts.MpValidator;
import de.dranovia.ws.fa.amtss.amts_einwilligung_document.v1.Einwilligung;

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

@Path("/amts/")
public class AMTSCardEndpoint extends EhcResource {

    private static final Logger LOG = LoggerFactory.getLogger(AMTSCardEndpoint.class);

    public AMTSCardEndpoint(PuppetryController controller) {
        super(controller);
    }

    @GET
    @javax.ws.rs.Path("antwortverhalten")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<AmtsAntwortverhalten, String> getAntwortverhalten() {
        // Keys are ordered by numeric code rather than by declaration order, so the JSON object
        // lists its entries in ascending code.
        Comparator<AmtsAntwortverhalten> antwortverhaltenSort = Comparator.comparingInt(AmtsAntwortverhalten::getCode);
        Map<AmtsAntwortverhalten, String> result = new TreeMap<>(antwortverhaltenSort);
        for (AmtsAntwortverhalten value : AmtsAntwortverhalten.values()) {
            result.put(value, value.getMessage());
        }
        return result;
    }

    @GET
    @javax.ws.rs.Path("sperrstatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<AMTSSperrstatus, String> getSperrstatus() {
        // An enum's natural ordering is its declaration order, so these entries come out in the
        // order the constants are declared.
        Map<AMTSSperrstatus, String> result = new TreeMap<>();
        for (AMTSSperrstatus value : AMTSSperrstatus.values()) {
            result.put(value, value.getMessage());
        }
        return result;
    }

    @POST
    @javax.ws.rs.Path("warnings")
    @Override
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ValidationResult validateEHC(EHC ehc) {
        // All three results are computed before merging, so a finding in one part does not stop
        // the other parts from being checked.
        ValidationResult result = super.validateEHC(ehc);
        ValidationResult mpResult = validateMP(ehc);
        ValidationResult eiWResult = validateEinwilligung(ehc);
        return mergeValidationResult(result, mpResult, eiWResult);
    }

    private ValidationResult validateEinwilligung(EHC ehc) {
        // A decoded object that is already present is kept as is; only a missing one is rebuilt
        // from the encoded string.
        if(ehc.getAmts().getEinwilligung() == null) {
            try {
                ehc.getAmts().setEinwilligung((Einwilligung) stringToObject(ehc.getAmts().getEncodedEinwilligung()));
            } catch (IOException | ClassNotFoundException | NullPointerException e) {
                LOG.error("Unable to decode Einwilligung Data. Create empty Einwilligung-Object. Reason: " + e.getMessage(), e);
                ehc.getAmts().setEinwilligung(new Einwilligung());
            }
        }
        return new EinwilligungValidator().validate(ehc.getAmts().getEinwilligung());
    }

    private ValidationResult validateMP(EHC ehc) {
        // Same decode-or-fallback pattern as for the Einwilligung, applied to the MP data.
        if(ehc.getAmts().getData() == null) {
            try {
                ehc.getAmts().setData((MP) stringToObject(ehc.getAmts().getEncodedData()));
            } catch (IOException | ClassNotFoundException | NullPointerException e) {
                LOG.error("Unable to decode MP Data. Create empty MP-Object. Reason: " + e.getMessage(), e);
                ehc.getAmts().setData(new MP());
            }
        }
        return new MpValidator().validate(ehc.getAmts().getData());
    }

    @Override
    Application getApplication() {
        return Application.EMP_AMTS;
    }
}
