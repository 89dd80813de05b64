/*
 * Serves the REST resource under /insuredcard/ for insured-person card (EHC) settings, building on
 * EhcResource with VSDM as its application. Most methods map an enum's constants to labels for the
 * client; the PN lookup adds a label composed from each constant's event result, event ID and
 * error code. Reference lookups go through the controller's card service, and failures come back
 * as HTTP 400 with plain text.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.vsdm.SchemaVersion;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.ehc.Gender;
import de.prinotor.puppetry.domain.config.card.ehc.InsuranceType;
import de.prinotor.puppetry.domain.config.card.ehc.PN;
import de.prinotor.puppetry.domain.resolver.Reference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/insuredcard/")
public class InsuredCardConfigEndpoint extends EhcResource {

    private static final Logger LOG = LoggerFactory.getLogger(InsuredCardConfigEndpoint.class);

    public InsuredCardConfigEndpoint(final PuppetryController controller) {
        super(controller);
    }

    @Override
    Application getApplication() {
        // Returning VSDM is what ties the inherited card operations to VSDM cards.
        return Application.VSDM;
    }

    @GET
    @Path("pn")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<PN, Map<String, Object>> getPNs() {
        // A HashMap gives no defined key order, unlike the EnumMaps in the health card endpoint.
        Map<PN, Map<String, Object>> results = new HashMap<PN, Map<String, Object>>();
        for (PN pn : PN.values()) {
            Map<String, Object> pnValue = new HashMap<String, Object>();
            pnValue.put("id", pn.name());
            pnValue.put("eventResult", pn.getEventResult());
            // An absent Optional is stored as null, so the JSON holds null rather than leaving the
            // key out.
            pnValue.put("eventId", pn.getEventID().orElse(null));
            pnValue.put("errorCode", pn.getErrorCode().orElse(null));
            pnValue.put("group", pn.getGroup());

            StringBuilder sb = new StringBuilder();
            // For example, eventResult R with event ID 5 and error code 7 gives "R [PN: 5 / Code:
            // 7]", ID alone gives "R [PN: 5]", and neither gives "R []".
            sb.append(pn.getEventResult() + " [");
            if (pn.getEventID().isPresent()) {
                sb.append("PN: " + pn.getEventID().get());
            }
            if (pn.getErrorCode().isPresent()) {
                // The separator is added only when both parts are present.
                if (pn.getEventID().isPresent()) {
                    sb.append(" / ");
                }
                sb.append("Code: " + pn.getErrorCode().get().getCode());
            }
            sb.append("]");
            pnValue.put("label", sb.toString());
            results.put(pn, pnValue);
        }
        return results;
    }

    @GET
    @Path("gender")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<Gender, String> getGenders() {
        Map<Gender, String> results = new HashMap<Gender, String>();
        for (Gender gender : Gender.values()) {
            results.put(gender, gender.getLabel());
        }
        return results;
    }

    @GET
    @Path("insurancetype")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<InsuranceType, String> getInsuranceType() {
        Map<InsuranceType, String> results = new HashMap<InsuranceType, String>();
        for (InsuranceType insuranceType : InsuranceType.values()) {
            results.put(insuranceType, insuranceType.getLabel());
        }
        return results;
    }

    @GET
    @Path("schemaversion")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> getSchemaVersions() {
        Map<String, String> results = new HashMap<String, String>();
        for (SchemaVersion schemaVersion : SchemaVersion.values()) {
            // The version string is both key and value, so two constants with the same version
            // would collapse into one entry.
            results.put(schemaVersion.getVersion(), schemaVersion.getVersion());
        }
        return results;
    }

    @GET
    @Path("{id}/references")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Reference<EHC>> getSMCBReferences(@PathParam("id") String id) {
        try {
            // Despite the method name, this returns EHC references. Any RuntimeException becomes a
            // 400 with the message as plain text.
            return controller.getCardService().getEhcReferences(id);
        } catch (RuntimeException e) {
            LOG.error("Unable to get EHC references. Reason: " + e.getMessage(), e);
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).
                            entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }
}
