/*
 * Lists the possible answers to a document encryption: a no-answer case and three encrypted
 * payload kinds (XML, binary, S/MIME), each with fixed text, and error cases that each wrap a
 * ConError and reuse its error text. A null conError marks a non-error answer, and getDescription
 * adds the error code only when conError is set.
 */
package de.prinotor.puppetry.domain.config.card.qes;

import de.prinotor.puppetry.domain.config.connection.ConError;

public enum EncryptDocument {
    NO_ANSWER                                   ("Keine Antwort"),
    XML_DOCUMENT                                ("Verschlüsseltes XML-Dokument, base64"),
    BINAER_DOCUMENT                             ("Base64-kodiertes verschlüsseltes Binär-Dokument"),
    S_MIME_MESSAGE                              ("Base64-kodierte verschlüsselte S/MIME-Nachricht"),
    E4000                                       (ConError.E4000_SYNTAX),    
    E4004                                       (ConError.E4004_INVALID_PRINCIPAL_ID),    
    E4005                                       (ConError.E4005_INVALID_CLIENTSYSTEM_ID),    
    E4006                                       (ConError.E4006_INVALID_WORKPLACE_ID),    
    E4010                                       (ConError.E4010_INVALID_PRINCIPAL_CLIENTSYSTEM),        
    E4011                                       (ConError.E4011_INVALID_PRINCIPAL_WORKPLACE),        
    E4012                                       (ConError.E4012_INVALID_PRINCIPAL_TERMINAL),        
    E4014                                       (ConError.E4014_INVALID_PRINCIPAL_CLIENTSYSTEM_WORKPLACE),
    /**
     * These four, E4103 through E4200, are the same ConErrors that ConErrorCollections groups as
     * TUC_KON_070_HYBRID_ENCRYPT_DATA_ERRORS.
     */
    E4103                                       (ConError.E4103_XML_ELEMENT_NOT_FOUND),
    E4104                                       (ConError.E4104_XML_ELEMENT_NOT_UNIQUE_IDENTIFIED),
    E4105                                       (ConError.E4105_HYBRID_ENCRYPTION_NOT_POSSIBLE),
    E4200                                       (ConError.E4200_KEY_DOES_NOT_ALLOW_PERMITTED_ALGORITHM),    
    E4001                                       (ConError.E4001_INTERNAL),
    E4058                                       (ConError.E4058_INVALID_CALL_FOR_CARD_TYPE);

    private final String value;
    private final ConError conError;

    EncryptDocument(String value) {
        this.value = value;
        this.conError = null;
    }

    /**
     * The argument is dereferenced here, so every constant built with this constructor has a
     * non-null conError.
     */
    EncryptDocument(ConError conError) {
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
     * For example, BINAER_DOCUMENT returns only its text, while E4105 returns its error text plus
     * the bracketed code.
     */
    public String getDescription() {
        return value + (conError != null ? " (Fehlercode "+conError.getCode()+")" : "");
    }
}
