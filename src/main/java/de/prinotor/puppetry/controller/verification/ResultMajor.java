/*
 * Enumerates the four top-level result categories of an OASIS DSS verification response, each
 * pairing a short code with its result URI.
 */
package de.prinotor.puppetry.controller.verification;

public enum ResultMajor {
    SUCCESS("SUCCESS", "urn:oasis:names:tc:dss:1.0:resultmajor:Success"),
    REQUESTER_ERROR("REQUESTER_ERROR", "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError"),
    RESPONDER_ERROR("RESPONDER_ERROR", "urn:oasis:names:tc:dss:1.0:resultmajor:ResponderError"),
    INSUFFICIENT_INFORMATION("INSUFFICIANT_INFORMATION", "urn:oasis:names:tc:dss:1.0:resultmajor:InsufficientInformation"),

    ;
    /**
     * Both fields are set only by the constructor and are exposed read-only through the getters.
     */
    private String code;
    private String uri;

    ResultMajor(String code, String uri) {
        this.code = code;
        this.uri = uri;
    }

    public String getCode() {
        return code;
    }

    public String getUri() {
        return uri;
    }
}
