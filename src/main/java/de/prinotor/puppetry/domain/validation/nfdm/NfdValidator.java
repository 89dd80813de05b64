/*
 * Validates a card's emergency data. checkNFD converts an NFD document into the JSON model with
 * the V1_4 parser and runs validate on a fresh validator. validate checks the insured, that no
 * diagnosis time lies in the future and that each medication entry names something. Keys carry
 * list indexes, so a warning points to its list element.
 */
package de.prinotor.puppetry.domain.validation.nfdm;

import de.prinotor.puppetry.controller.nfd.NfdConverter;
import de.prinotor.puppetry.controller.nfd.SchemaVersion2;
import de.prinotor.puppetry.domain.config.card.nfd.json.Diagnose;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMedikationseintrag;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;
import de.dranovia.ws.fa.nfds.nfd_document.v1.NFDDocument;

/**
 * Checks the emergency data (NFD) of a card, as JSON data or as NFD document. Keys are dotted
 * paths below "nfd", e.g. "nfd.versicherter.versicherter.versichertenID".
 */
public class NfdValidator extends AbstractNfdmValidator<Notfalldaten> {

    /**
     * Checks an NFD document: it must hold emergency data, which are then checked as JSON data.
     */
    public static ValidationResult checkNFD(NFDDocument document) {
        // A new instance per call, so the returned result holds only this document's warnings.
        NfdValidator validator = new NfdValidator();
        if (document == null || !document.isSetNotfalldaten()) {
            validator.validationResult.addWarning("nfd", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
            return validator.validationResult;
        }
        NfdConverter parser = SchemaVersion2.V1_4.getParser();
        Notfalldaten notfalldaten = new Notfalldaten();
        parser.parse(parser.marshal(document, NFDDocument.class), notfalldaten);
        return validator.validate(notfalldaten);
    }

    @Override
    public ValidationResult validate(Notfalldaten object) {
        // The insured sits one level down in the model; a missing outer object is passed on as
        // null and yields one EMPTY warning on nfd.versicherter.versicherter.
        validate(object.getVersicherter() != null ? object.getVersicherter().getVersicherter() : null, "nfd.versicherter.versicherter");

        if (object.getBefunddaten() != null && object.getBefunddaten().getDiagnosen() != null) {
            for (int i = 0; i < object.getBefunddaten().getDiagnosen().size(); i++) {
                Diagnose diagnose = object.getBefunddaten().getDiagnosen().get(i);
                // The index becomes part of the key, so the third diagnosis reports under
                // nfd.befunddaten.diagnosen.2.diagnoseZeitpunkt.
                checkNotInFuture(diagnose.getDiagnoseZeitpunkt(), "nfd.befunddaten.diagnosen." + i + ".diagnoseZeitpunkt");
            }
        }

        // A medication entry names either a medication or a prescription.
        if (object.getMedikationseintrag() != null) {
            for (int i = 0; i < object.getMedikationseintrag().size(); i++) {
                NFDMedikationseintrag eintrag = object.getMedikationseintrag().get(i);
                // An entry with neither m nor r set is reported on its m field, e.g.
                // nfd.medikationseintrag.0.m for the first entry; either one alone is enough.
                if (eintrag.getM() == null && eintrag.getR() == null) {
                    this.validationResult.addWarning("nfd.medikationseintrag." + i + ".m", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
                }
            }
        }
        return this.validationResult;
    }
}
