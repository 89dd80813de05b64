/*
 * Lists the outcomes of an external authentication: one success case with no ConError and error
 * cases that each wrap a ConError. The text is not stored; getValue derives it on each call.
 */
package de.prinotor.puppetry.domain.config.card.qes;

import de.prinotor.puppetry.domain.config.connection.ConError;

public enum ExternalAuthenticate {
    /**
     * A null ConError marks success; getValue and getDescription both branch on it.
     */
    ERFOLGSFALL                             (null),
    E4000                                   (ConError.E4000_SYNTAX),    
    E4004                                   (ConError.E4004_INVALID_PRINCIPAL_ID),    
    E4005                                   (ConError.E4005_INVALID_CLIENTSYSTEM_ID),    
    E4006                                   (ConError.E4006_INVALID_WORKPLACE_ID),    
    E4010                                   (ConError.E4010_INVALID_PRINCIPAL_CLIENTSYSTEM),        
    E4011                                   (ConError.E4011_INVALID_PRINCIPAL_WORKPLACE),        
    E4012                                   (ConError.E4012_INVALID_PRINCIPAL_TERMINAL),        
    E4014                                   (ConError.E4014_INVALID_PRINCIPAL_CLIENTSYSTEM_WORKPLACE),
    E4111                                   (ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT),
    E4058                                   (ConError.E4058_INVALID_CALL_FOR_CARD_TYPE),
    E4085                                   (ConError.E4085_ACCESS_NOT_ALLOWED),
    E4093                                   (ConError.E4093_CARD_OCCUPIED),    
    E4094                                   (ConError.E4094_CARD_TIMEOUT);  

    private final ConError conError;

    ExternalAuthenticate(ConError conError) {
        this.conError = conError;
    }

    /**
     * Error constants return their ConError's text; only ERFOLGSFALL falls back to the literal
     * Erfolgsfall.
     */
    public String getValue() {
        return (conError != null ? conError.getErrorText() : "Erfolgsfall");
    }

    public ConError getConError() {
        return conError;
    } 

    /**
     * Starts from the constant name rather than the display text: ERFOLGSFALL gives ERFOLGSFALL,
     * and E4093 gives E4093 followed by the bracketed code.
     */
    public String getDescription() {
        return name() + (conError != null ? " (Fehlercode "+conError.getCode()+")" : "");
    }
}
