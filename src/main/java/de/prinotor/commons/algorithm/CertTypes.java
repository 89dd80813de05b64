/*
 * Holds the X.509 certificate type name in an enum with no instances.
 */
package de.prinotor.commons.algorithm;

/**
 * Subsumes constants for certificate types.
 */
public enum CertTypes {
    ;

    public enum CertTypeNames {
        ;
        public static final String X509 = "X.509";
    }
}
