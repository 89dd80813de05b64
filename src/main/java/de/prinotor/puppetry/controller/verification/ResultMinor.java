/*
 * Enumerates the detailed result codes of an OASIS DSS verification response, each bound to the
 * major category it sits under, a short code and a result URI. The constants are grouped by that
 * major, so code holding a minor can get the matching major through getMajor without a separate
 * lookup.
 */
package de.prinotor.puppetry.controller.verification;

public enum ResultMinor {
    /**
     * Outcomes under SUCCESS mean the request was processed. INCORRECT_SIGNATURE also sits here
     * although its URI is in the invalid branch, so a SUCCESS major alone does not mean the
     * signature is valid.
     */
    ON_ALL_DOCUMENTS(ResultMajor.SUCCESS,
            "ON_ALL_DOCUMENTS", "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:OnAllDocuments"),
    NOT_ALL_DOCUMENTS_REFERENCED(ResultMajor.SUCCESS,
            "NOT_ALL_DOCUMENTS_REFERENCED", "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:NotAllDocumentsReferenced"),
    INCORRECT_SIGNATURE(ResultMajor.SUCCESS,
            "INCORRECT_SIGNATURE", "urn:oasis:names:tc:dss:1.0:resultminor:invalid:IncorrectSignature"),
    HAS_MANIFEST_RESULTS(ResultMajor.SUCCESS,
            "HAS_MANIFEST_RESULTS", "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:HasManifestResults"),
    INVALID_SIGNATURE_TIMESTAMP(ResultMajor.SUCCESS, "INVALID_SIGNATURE_TIMESTAMP",
            "urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:InvalidSignatureTimestamp"),

    /**
     * Requester errors describe problems with the submitted input, such as a missing referenced
     * document, unparseable XML or an unsupported request.
     */
    REFERENCED_DOCUMENT_NOT_PRESENT(ResultMajor.REQUESTER_ERROR,
            "REFERENCED_DOCUMENT_NOT_PRESENT", "urn:oasis:names:tc:dss:1.0:resultminor:ReferencedDocumentNotPresent"),
    KEY_INFO_NOT_PROVIDED(ResultMajor.REQUESTER_ERROR,
            "KEY_INFO_NOT_PROVIDED", "urn:oasis:names:tc:dss:1.0:resultminor:KeyInfoNotProvided"),
    MORE_THAN_ONE_REF_URI_OMITTED(ResultMajor.REQUESTER_ERROR,
            "MORE_THAN_ONE_REF_URI_OMITTED", "urn:oasis:names:tc:dss:1.0:resultminor:MoreThanOneRefUriOmitted"),
    INVALID_REF_URI(ResultMajor.REQUESTER_ERROR,
            "INVALID_REF_URI", "urn:oasis:names:tc:dss:1.0:resultminor:InvalidRefURI"),
    NOT_PARSEABLE_XML_DOCUMENT(ResultMajor.REQUESTER_ERROR,
            "NOT_PARSEABLE_XML_DOCUMENT", "urn:oasis:names:tc:dss:1.0:resultminor:NotParseableXMLDocument"),
    NOT_SUPPORTED(ResultMajor.REQUESTER_ERROR,
            "NOT_SUPPORTED", "urn:oasis:names:tc:dss:1.0:resultminor:NotSupported"),
    INAPPROPRIATE_SIGNATURE(ResultMajor.REQUESTER_ERROR,
            "INAPPROPRIATE_SIGNATURE", "urn:oasis:names:tc:dss:1.0:resultminor:Inappropriate:signature"),

    /**
     * Responder errors describe failures on the verifying side rather than in the request.
     */
    GENERAL_ERROR(ResultMajor.RESPONDER_ERROR,
            "GENERAL_ERROR", "urn:oasis:names:tc:dss:1.0:resultminor:GeneralError"),
    KEY_LOOKUP_FAILED(ResultMajor.RESPONDER_ERROR,
            "KEY_LOOKUP_FAILED", "urn:oasis:names:tc:dss:1.0:resultminor:invalid:KeyLookupFailed"),

    /**
     * These minors report that revocation data was unavailable or the certificate chain was
     * incomplete, and they are filed under INSUFFICIENT_INFORMATION.
     */
    CLR_NOT_AVAILABLE(ResultMajor.INSUFFICIENT_INFORMATION,
            "CRL_NOT_AVAILABLE", "urn:oasis:names:tc:dss:1.0:resultminor:CrlNotAvailiable"),
    OCSP_NOT_AVAILABLE(ResultMajor.INSUFFICIENT_INFORMATION,
            "OCSP_NOT_AVAILABLE", "urn:oasis:names:tc:dss:1.0:resultminor:OcspNotAvailiable"),
    CERTIFICATE_CHAIN_NOT_COMPLETE(ResultMajor.INSUFFICIENT_INFORMATION, "CERTIFICATE_CHAIN_NOT_COMPLETE",
            "urn:oasis:names:tc:dss:1.0:resultminor:CertificateChainNotComplete")
    ;
    private String code;
    private String uri;
    private ResultMajor major;

    /**
     * The arguments come as major, code, uri, which is not the order of the field declarations, so
     * new constants must follow this order.
     */
    ResultMinor(ResultMajor major,String code, String uri) {
        this.code = code;
        this.uri = uri;
        this.major = major;
    }

    public ResultMajor getMajor() {
        return major;
    }

    public String getCode() {
        return code;
    }

    public String getUri() {
        return uri;
    }
}
