/*
 * Lists the possible answers to a document decryption: three kinds of decrypted payload and a
 * no-answer case, each with fixed text, followed by error cases that each wrap a ConError. Callers
 * use getValue for display text, getConError to tell errors (non-null) from results (null), and
 * getDescription for text with the error code added.
 */
package de.prinotor.puppetry.domain.config.card.qes;

import de.prinotor.puppetry.domain.config.connection.ConError;

public enum DecryptDocument {
    /**
     * Text constants use the String constructor, so their conError stays null and getDescription
     * returns their text unchanged; for example, NO_ANSWER yields just Keine Antwort.
     */
    NO_ANSWER                                   ("Keine Antwort"),
    XML_DOCUMENT                                ("Entschlüsseltes XML-Dokument, base64"),
    CMS_DOCUMENT                                ("Entschlüsseltes CMS-Dokument, base64"),
    S_MIME_MESSAGE                              ("Entschlüsselte S/MIME-Nachricht, base64"),
    /**
     * Each constant from here on wraps a ConError and takes its error text as value.
     */
    E4000                                       (ConError.E4000_SYNTAX),    
    E4004                                       (ConError.E4004_INVALID_PRINCIPAL_ID),    
    E4005                                       (ConError.E4005_INVALID_CLIENTSYSTEM_ID),    
    E4006                                       (ConError.E4006_INVALID_WORKPLACE_ID),    
    E4010                                       (ConError.E4010_INVALID_PRINCIPAL_CLIENTSYSTEM),        
    E4011                                       (ConError.E4011_INVALID_PRINCIPAL_WORKPLACE),        
    E4012                                       (ConError.E4012_INVALID_PRINCIPAL_TERMINAL),        
    E4014                                       (ConError.E4014_INVALID_PRINCIPAL_CLIENTSYSTEM_WORKPLACE),
    /**
     * E4103 to E4201 below are the same five ConErrors that ConErrorCollections groups as
     * TUC_KON_071_HYBRID_DECRYPT_DATA_ERRORS.
     */
    E4069                                       (ConError.E4069_CORRUPTED_CYPHER),
    E4079                                       (ConError.E4079_MISSING_KEYDATA),
    E4085                                       (ConError.E4085_ACCESS_NOT_ALLOWED),
    E4093                                       (ConError.E4093_CARD_OCCUPIED),    
    E4094                                       (ConError.E4094_CARD_TIMEOUT),
    E4103                                       (ConError.E4103_XML_ELEMENT_NOT_FOUND),
    E4104                                       (ConError.E4104_XML_ELEMENT_NOT_UNIQUE_IDENTIFIED),
    E4106                                       (ConError.E4106_WRONG_KEY),    
    E4107                                       (ConError.E4107_HYBRID_DECRYPTION_NOT_POSSIBLE),    
    E4201                                       (ConError.E4201_CRYPTOGRATHIC_ALGORITHM_NOT_SUPPORTED),
    E4001                                       (ConError.E4001_INTERNAL),
    E4058                                       (ConError.E4058_INVALID_CALL_FOR_CARD_TYPE);

    private final String value;
    private final ConError conError;

    DecryptDocument(String value) {
        this.value = value;
        this.conError = null;
    }

    /**
     * Reads the error text once, at construction, so the argument must be non-null; value then
     * matches conError.getErrorText() for every error constant.
     */
    DecryptDocument(ConError conError) {
        this.value = conError.getErrorText();
        this.conError = conError;
    }

    public String getValue() {
        return value;
    }

    public ConError getConError() {
        return conError;
    }  
    
    /**
     * The suffix depends only on conError being non-null: E4094 gives its card-timeout text
     * followed by the code of E4094_CARD_TIMEOUT, while XML_DOCUMENT returns its text alone.
     */
    public String getDescription() {
        return value + (conError != null ? " (Fehlercode "+conError.getCode()+")" : "");
    }
}
