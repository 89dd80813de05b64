/*
 * Validates a card's personal declarations. checkDPE turns a DPE document into the JSON model and
 * then runs validate, which checks the insured and the last-update date of each declaration that
 * is present. All warnings go into this instance's result, so each check needs a new validator.
 */
package de.prinotor.puppetry.domain.validation.nfdm;

import de.prinotor.puppetry.controller.nfd.DpeConverter;
import de.prinotor.puppetry.controller.nfd.SchemaVersion;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;
import de.dranovia.ws.fa.nfds.dpe_document.v1.DPEDocument;

/**
 * Checks the personal declarations (DPE) of a card, as JSON data or as DPE document. Keys are
 * dotted paths below "dpe", e.g. "dpe.versicherter.versichertenID".
 */
public class DpeValidator extends AbstractNfdmValidator<DatensatzPersoenlicheErklaerung> {

    /**
     * Checks a DPE document: it must hold personal declarations, which are then checked as JSON
     * data.
     */
    public ValidationResult checkDPE(DPEDocument document) {
        // A null document and a document without declarations get the same single warning on
        // "dpe", and no further checks run.
        if (document == null || !document.isSetPersoenlicheErklaerungen()) {
            this.validationResult.addWarning("dpe", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
            return this.validationResult;
        }
        DpeConverter converter = SchemaVersion.V1_1.getConverter();
        DatensatzPersoenlicheErklaerung datensatz = new DatensatzPersoenlicheErklaerung();
        // The document is marshalled with the V1_1 converter and the output parsed into the empty
        // datensatz, so document input gets the same checks as JSON input.
        converter.parse(converter.marshal(document, DPEDocument.class), datensatz);
        return validate(datensatz);
    }

    @Override
    public ValidationResult validate(DatensatzPersoenlicheErklaerung object) {
        // The object must not be null; its insured is checked under dpe.versicherter.
        validate(object.getVersicherter(), "dpe.versicherter");

        // Each declaration is optional; only a present one has its update date checked.
        if (object.getGewebeOrganspendeerklaerung() != null) {
            checkNotInFuture(object.getGewebeOrganspendeerklaerung().getLetzteAktualisierung(), "dpe.gewebeOrganspendeerklaerung.letzteAktualisierung");
        }
        if (object.getVorsorgevollmacht() != null) {
            checkNotInFuture(object.getVorsorgevollmacht().getLetzteAktualisierung(), "dpe.vorsorgevollmacht.letzteAktualisierung");
        }
        if (object.getPatientenverfuegung() != null) {
            checkNotInFuture(object.getPatientenverfuegung().getLetzteAktualisierung(), "dpe.patientenverfuegung.letzteAktualisierung");
        }
        return this.validationResult;
    }
}
