/*
 * Builds an accepted-version pattern from the supported consent version and records a warning
 * under amts.einwilligung.version when the given version is missing or does not match it.
 */
package de.prinotor.puppetry.domain.validation.amts;

import de.prinotor.puppetry.controller.amts.EinwilligungVersion;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.Warning;
import de.prinotor.puppetry.domain.validation.WarningId;
import de.dranovia.ws.fa.amtss.amts_einwilligung_document.v1.Einwilligung;

/**
 * Checks the insured's consent (Einwilligung) of the AMTS application: its version must be given
 * and belong to the supported document version (major and minor equal, any patch).
 */
public class EinwilligungValidator extends AbstractAmtsValidator<Einwilligung> {

    @Override
    public ValidationResult validate(Einwilligung object) {
        String version = object.getVersion();
        String supported = EinwilligungVersion.V1_0.getVersion();
        // Drops the last dotted segment, escapes the dots and allows any digits after them: a
        // supported 1.0.3 would give ^1\.0\.\d+$, so 1.0.12 passes and 1.1.0 fails. The supported
        // version needs a dot, or substring gets a negative end.
        String pattern = "^" + supported.substring(0, supported.lastIndexOf('.')).replace(".", "\\.") + "\\.\\d+$";

        if (version == null) {
            this.validationResult.addWarning("amts.einwilligung.version", new Warning(WarningId.EMPTY, "Das Element muss vorhanden sein."));
        } else if (!version.matches(pattern)) {
            this.validationResult.addWarning("amts.einwilligung.version", new Warning(WarningId.INVALID, String.format("Das Feld muss folgendem Pattern entsprechen: %s", pattern)));
        }
        return this.validationResult;
    }
}
