/*
 * Wraps the licence lookup for this product code in one static call; any failure of LicenceManager
 * propagates to the caller unchanged, so callers need no try block.
 */
package de.prinotor.puppetry.controller.security;

import de.prinotor.commons.licence.LicenceManager;

import lombok.SneakyThrows;

/**
 * Guards the parts of the connector that may only run under the product's licence.
 */
public final class SecurityGuard {

    private static final String PRODUCT_CODE = "de.prinotor.kops";

    private SecurityGuard() {
    }

    /**
     * Checks that the product's licence is loaded and not expired; if not, the LicenceException
     * is thrown undeclared.
     *
     * @param part the number of the guarded part
     */
    @SneakyThrows
    public static void check(int part) {
        LicenceManager.getInstance().getLicence(PRODUCT_CODE);
    }
}
