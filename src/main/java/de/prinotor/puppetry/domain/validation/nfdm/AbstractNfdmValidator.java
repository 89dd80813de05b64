/*
 * Supplies the insured-person and future-date checks that the NFD and DPE validators call with
 * their own path prefix, writing warnings into the inherited result under that prefix plus a field
 * name.
 */
package de.prinotor.puppetry.domain.validation.nfdm;

import de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;
import de.prinotor.puppetry.domain.validation.amts.AbstractAmtsValidator;

import java.util.Date;

/**
 * Checks shared by the validators of the emergency data (NFD) and the personal declarations (DPE).
 */
abstract class AbstractNfdmValidator<T> extends AbstractAmtsValidator<T> {

    /**
     * One uppercase letter followed by nine digits: A123456789 matches, while a123456789 and
     * A12345678 do not.
     */
    private static final String INSURED_ID = "^[A-Z][0-9]{9}$";

    /**
     * The insured must be given with name and a valid insured id; the birth date must not lie in
     * the future.
     */
    protected void validate(Versicherter versicherter, String currentPath) {
        // A missing insured yields one warning on the path itself and no field warnings.
        if (versicherter == null) {
            this.validationResult.addWarning(currentPath, new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
            return;
        }
        // An empty id counts as missing and gets EMPTY. Only a non-empty id is tested against the
        // pattern, so the field never gets both warnings.
        if (versicherter.getVersichertenID() == null || versicherter.getVersichertenID().isEmpty()) {
            this.validationResult.addWarning(currentPath + ".versichertenID", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!versicherter.getVersichertenID().matches(INSURED_ID)) {
            this.validationResult.addWarning(currentPath + ".versichertenID", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", INSURED_ID)));
        }
        // Names are only checked for null or empty, so a name of spaces passes.
        if (versicherter.getVorname() == null || versicherter.getVorname().isEmpty()) {
            this.validationResult.addWarning(currentPath + ".vorname", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }
        if (versicherter.getNachname() == null || versicherter.getNachname().isEmpty()) {
            this.validationResult.addWarning(currentPath + ".nachname", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        }
        checkNotInFuture(versicherter.getGeburtsdatum(), currentPath + ".geburtsdatum");
    }

    protected void checkNotInFuture(Date date, String field) {
        // A null date is skipped. The date is compared with the moment of the call, and a date
        // equal to it is not after it, so it passes.
        if (date != null && date.after(new Date())) {
            this.validationResult.addWarning(field, new Warning(WarningId.DATE_IN_FUTURE, "Das Datum darf nicht in der Zukunft liegen."));
        }
    }
}
