/*
 * Builds named sets of ConErrors, where each set is the union of its sources. A source is either a
 * single ConError or another collection, so larger sets such as TUC_KON_150 are made from smaller
 * ones. Each constant's set is filled once, when the constant is constructed, through getErrors of
 * its sources. A constant can only name collections declared above it, because Java rejects a
 * forward reference to an enum constant in these arguments.
 */
package de.prinotor.puppetry.domain.config.connection;

import de.prinotor.puppetry.domain.ConErrorSource;

import java.util.Collection;
import java.util.HashSet;

/**
 * Collections of {@link ConError}s which are set together
 *
 */
public enum ConErrorCollections implements ConErrorSource {
    /**
     * The order of constants matters: PIN_ERRORS, TUC_KON_151, TUC_KON_161, TUC_KON_150 and
     * TUC_KON_160 each name earlier constants, so those earlier constants must stay above them.
     */
    GENERAL_ERRORS(
            ConError.E0_UNSPECIFIED,
            ConError.E102_HARDWARE_ERROR,
            ConError.E103_SOFTWARE_ERROR,
            ConError.E4000_SYNTAX,
            ConError.E4001_INTERNAL,
            ConError.E4002_CRITICAL_STATUS,
            ConError.E4004_INVALID_PRINCIPAL_ID,
            ConError.E4005_INVALID_CLIENTSYSTEM_ID,
            ConError.E4006_INVALID_WORKPLACE_ID,    
            ConError.E4010_INVALID_PRINCIPAL_CLIENTSYSTEM,        
            ConError.E4011_INVALID_PRINCIPAL_WORKPLACE,        
            ConError.E4012_INVALID_PRINCIPAL_TERMINAL,        
            ConError.E4014_INVALID_PRINCIPAL_CLIENTSYSTEM_WORKPLACE,
            ConError.E4019_INVALID_ACCESS_PARAMETERS,
            ConError.E4021_INVALID_CONTEXT_PARAMATER,
            ConError.E4204_CLIENTSYSTEM_IS_NOT_AUTHENTICATED
    ), TERMINAL_ERRORS(
            ConError.E4007_INVALID_TERMINAL_ID, 
            ConError.E4097_INVALID_SLOT_ID,
            ConError.E4012_INVALID_PRINCIPAL_TERMINAL,
            ConError.E4015_INVALID_WORKPLACE_TERMINAL,
            ConError.E4016_INVALID_WORKPLACE_LOCAL_TERMINAL,
            ConError.E4020_INVALID_PRINCIPAL_CLIENTSYSTEM_TERMINAL,
            ConError.E4044_TERMINAL_USAGE_ERROR
    ), CARD_ERRORS(
            ConError.E101_CARD_ERRROR,
            ConError.E105_EHC_NOT_READABLE,
            ConError.E108_EHC_WRITE_AUDIT_ERROR,
            ConError.E109_HBA_READ_ERROR,
            ConError.E110_EHC_PERFORME_COMMAND_ERROR,
            ConError.E111_EHC_READ_ERROR,
            ConError.E112_EHC_WRITE_ERROR,
            ConError.E4045_CARD_ACCESS_ERROR,
            ConError.E4047_CARD_HANDLE_INVALID,
            ConError.E4008_CARD_NOT_PLUGGED,    
            ConError.E4094_CARD_TIMEOUT,
            ConError.E4093_CARD_OCCUPIED,
            ConError.E4058_INVALID_CALL_FOR_CARD_TYPE,
            ConError.E4051_WRONG_CARD_TYPE,
            ConError.E4009_SMB_NOT_ADMINISTRATED,
            ConError.E4013_SMB_NOT_ADMINISTRATED_FOR_PRINCIPAL
    ), PIN_ERRORS(
            CARD_ERRORS,
            ConError.E4043_CARD_PIN_TIMEOUT,
            ConError.E4049_CARD_PIN_CANCELED,
            ConError.E4209_CARD_TYPE_INVALID,
            ConError.E4078_INVALID_CLIENTSYSTEM_CARD_PIN
    ), STS_ERRORS(
            ConError.E1_CONNECTION_TIMEOUT,
            ConError.E2_CONNECTION_REJECTED,
            ConError.E3_UNSPECIFIED,
            ConError.E4_SCHEMA_VERSION_INCORRECT,
            ConError.E6_PROTOCOL_ERROR,
            ConError.E101_CARD_ERRROR,
            ConError.E103_SOFTWARE_ERROR,
            ConError.E4004_INVALID_PRINCIPAL_ID,
            ConError.E4006_INVALID_WORKPLACE_ID,
            ConError.E4008_CARD_NOT_PLUGGED,
            ConError.E4011_INVALID_PRINCIPAL_WORKPLACE,
            ConError.E4013_SMB_NOT_ADMINISTRATED_FOR_PRINCIPAL,
            ConError.E4045_CARD_ACCESS_ERROR                            
    ), TUC_KON_070_HYBRID_ENCRYPT_DATA_ERRORS(    
            ConError.E4103_XML_ELEMENT_NOT_FOUND, 
            ConError.E4104_XML_ELEMENT_NOT_UNIQUE_IDENTIFIED,
            ConError.E4105_HYBRID_ENCRYPTION_NOT_POSSIBLE,
            ConError.E4200_KEY_DOES_NOT_ALLOW_PERMITTED_ALGORITHM
    ), TUC_KON_071_HYBRID_DECRYPT_DATA_ERRORS(
            ConError.E4103_XML_ELEMENT_NOT_FOUND,
            ConError.E4104_XML_ELEMENT_NOT_UNIQUE_IDENTIFIED ,
            ConError.E4106_WRONG_KEY,
            ConError.E4107_HYBRID_DECRYPTION_NOT_POSSIBLE,        
            ConError.E4201_CRYPTOGRATHIC_ALGORITHM_NOT_SUPPORTED
    ), TUC_KON_072_SYMMETRIC_ENCRYPT_DATA_ERRORS(    
            ConError.E4108_SYMMETRIC_ENCRYPTION_NOT_POSSIBLE
    ), TUC_KON_073_SYMMETRIC_DECRYPT_DATA_ERRORS(
            ConError.E4109_SYMMETRIC_DECRYPTION_NOT_POSSIBLE
    ), TUC_KON_080(
            ConError.E4022,        
            ConError.E4023_ERROR_ON_SIGN,          
            ConError.E4024,          
            ConError.E4026,
            ConError.E4193
    ), TUC_KON_151_VERIFY_QES_SIGNATURE_ERRORS(
            ConError.E4115_INVALID_SIGNATURE,
            ConError.E4124_DOCUMENT_NOT_CONFORM_TO_QES_RULES,
            ConError.E4206_UNABLE_TO_RESOLVE_SIGNATURE_CERTIFICATE,
            ConError.E4208_DOCUMENT_NOT_CONFORMING_SIGNATURE_FORMAR_PROFILES,
            TUC_KON_080,
            ConError.E4002_CRITICAL_STATUS
    ), TUC_KON_152_SIGN_DOCUMENT_QES_PRECONDITION_ERRORS(), 
    /**
     * Has no sources, so its set stays empty, as do TUC_KON_152 and TUC_KON_165; the composites
     * that list them gain nothing from them.
     */
    TUC_KON_153_SHOW_DOCUMENT_IN_XTV_ERRORS(), 
    /**
     * E4120 here also comes from TUC_KON_168, and inside TUC_KON_150 the HashSet keeps that same
     * reference once.
     */
    TUC_KON_154_CREATE_QES_SIGNATURES_ERRORS(    
            ConError.E4120_CARD_ERROR,
            ConError.E4123_SIGNING_ERROR
    ), TUC_KON_155_PREPARE_DOCUMENT_FOR_SIGNATURE_ERRORS(            
            ConError.E4205_NOT_ENOUGH_MEMORY_IN_PDF_DOCUMENT          
    ), TUC_KON_161_VERIFY_NON_QES_SIGNATURE_ERRORS(    
            ConError.E4206_UNABLE_TO_RESOLVE_SIGNATURE_CERTIFICATE,
            ConError.E4112_DOCUMENT_NOT_CONFORM_TO_NON_QES_RULES,
            ConError.E4115_INVALID_SIGNATURE,
            TUC_KON_080,
            ConError.E4002_CRITICAL_STATUS
    ), TUC_KON_165_SIGN_DOCUMENT_NON_QES_PRECONDITION_ERRORS(), 
    /**
     * TUC_KON_166 adds only E4120 to TUC_KON_160.
     */
    TUC_KON_166_CREATE_NON_QES_SIGNATURE_ERRORS(    
            ConError.E4120_CARD_ERROR
    ), TUC_KON_168_CREATE_QES_SINGLE_SIGNATURE_ERRORS(
            ConError.E4120_CARD_ERROR          
    ), TUC_KON_218_SIGN_ERRORS(
            ConError.E4085_ACCESS_NOT_ALLOWED,
            ConError.E4093_CARD_OCCUPIED,
            ConError.E4094_CARD_TIMEOUT
    ), TUC_KON_150_SIGN_DOCUMENT_QES_ERRORS(
            TUC_KON_152_SIGN_DOCUMENT_QES_PRECONDITION_ERRORS,                
            TUC_KON_153_SHOW_DOCUMENT_IN_XTV_ERRORS,    
            TUC_KON_155_PREPARE_DOCUMENT_FOR_SIGNATURE_ERRORS,    
            TUC_KON_168_CREATE_QES_SINGLE_SIGNATURE_ERRORS,    
            TUC_KON_154_CREATE_QES_SIGNATURES_ERRORS,        
            TUC_KON_218_SIGN_ERRORS,        
            ConError.E4060_RESOURCE_BUSY,        
            ConError.E4110_INVALID_DOCUMENT_FORMAT,        
            ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT,        
            ConError.E4118_BATCH_SIGNATURES_ONLY_SUPPORTED_FOR_HBA,        
            ConError.E4126_CARD_TYPE_NOT_ALLOWED_FOR_SIGNATURE,        
            ConError.E4049_CARD_PIN_CANCELED,        
            ConError.E4116_TIMEOUT_USER,
            TUC_KON_080
    ), TUC_KON_160_SIGN_DOCUMENT_NON_QES_ERRORS(        
            TUC_KON_165_SIGN_DOCUMENT_NON_QES_PRECONDITION_ERRORS,        
            TUC_KON_153_SHOW_DOCUMENT_IN_XTV_ERRORS,    
            TUC_KON_155_PREPARE_DOCUMENT_FOR_SIGNATURE_ERRORS,    
            TUC_KON_166_CREATE_NON_QES_SIGNATURE_ERRORS,                
            TUC_KON_218_SIGN_ERRORS,            
            ConError.E4110_INVALID_DOCUMENT_FORMAT,        
            ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT,        
            ConError.E4126_CARD_TYPE_NOT_ALLOWED_FOR_SIGNATURE,        
            TUC_KON_080
    );
    
    
    /**
     * Holds the union of all sources; because it is a HashSet, an error reached through several
     * paths appears only once.
     */
    private final Collection<ConError> errors = new HashSet<>();

    /**
     * Takes varargs, so a call with no arguments produces an empty set. A nested collection adds
     * the errors it already holds: PIN_ERRORS takes the 16 CARD_ERRORS plus its 4 own, at most 20
     * entries.
     */
    ConErrorCollections(ConErrorSource... sources) {
        // addAll adds the elements, not the source collection itself, so each set is fixed at
        // construction.
        for (ConErrorSource s : sources) {
            errors.addAll(s.getErrors());
        }
    }    

    @Override
    public Collection<ConError> getErrors() {
        // Returns the backing set itself, not a copy, so every caller shares this one instance.
        return errors;
    }
}
