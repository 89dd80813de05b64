/*
 * Holds standard certificate path encoding names as string constants in an enum with no instances.
 */
package de.prinotor.commons.algorithm;

/**
 * Subsumes constants for certificate formats.
 */
public enum CertFormats {
    ;

    public enum CertFormatNames {
        ;
        public static final String PKI_PATH = "PkiPath";
        public static final String PKCS7 = "PKCS7";
    }
}
