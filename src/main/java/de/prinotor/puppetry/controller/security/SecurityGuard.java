package de.prinotor.puppetry.controller.security;

import de.prinotor.commons.licence.LicenceException;
import de.prinotor.commons.licence.LicenceManager;

/**
 * Guards the parts of the connector that may only run under the product's licence.
 */
public final class SecurityGuard {

    private static final String PRODUCT_CODE = "de.prinotor.kops";

    private SecurityGuard() {
    }

    /**
     * Checks that the product's licence is loaded and not expired.
     *
     * @param part the number of the guarded part
     * @throws LicenceException if no valid licence is loaded
     */
    public static void check(int part) throws LicenceException {
        LicenceManager.getInstance().getLicence(PRODUCT_CODE);
    }
}
