/*
 * Outcomes of a signature verification, each pairing a short name with a URI. The URI for
 * INCONCLUSIVE ends in "indetermined", not in its short name.
 */
package de.prinotor.puppetry.controller.verification;

public enum VerificationResult2 {
    VALID("VALID", "urn:oasis:names:tc:dss:1.0:detail:valid"),
    INVALID("INVALID", "urn:oasis:names:tc:dss:1.0:detail:invalid"),
    INCONCLUSIVE("INCONCLUSIVE", "urn:oasis:names:tc:dss:1.0:detail:indetermined");

    private String shortName;
    private String uri;

    VerificationResult2(String shortName, String uri) {
        this.shortName = shortName;
        this.uri = uri;
    }

    public String getShortName() {
        return shortName;
    }

    public String getUri() {
        return uri;
    }

}
