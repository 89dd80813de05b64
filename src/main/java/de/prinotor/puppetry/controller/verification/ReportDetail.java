/*
 * Levels of detail for a verification report, each pairing a short name with a URI that ends in
 * that name.
 */
package de.prinotor.puppetry.controller.verification;

public enum ReportDetail {
    NO_DETAILS("noDetails", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:reportdetail:noDetails"),
    NO_PATH_DETAILS("noPathDetails", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:reportdetail:noPathDetails"),
    ALL_DETAILS("allDetails", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:reportdetail:allDetails");

    private String shortName;
    private String uri;

    /**
     * The fields are set only here, and no setter exists.
     */
    ReportDetail(String shortName, String uri) {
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
