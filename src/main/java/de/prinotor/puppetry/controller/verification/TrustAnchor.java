/*
 * Trust anchor kinds, each with a short name and a URI that ends in that same short name.
 */
package de.prinotor.puppetry.controller.verification;

public enum TrustAnchor {

    SSCD("SSCD", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:trustanchor:SSCD"),
    OTHER_CARD("otherCard", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:trustanchor:otherCard"),
    CERT_DATA_BASE("certDataBase", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:trustanchor:certDataBase"),
    OTHER("other", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:trustanchor:other");

    private String shortName;
    private String uri;

    /**
     * Both values are fixed per constant and are exposed only through the getters below.
     */
    TrustAnchor(String shortName, String uri) {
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
