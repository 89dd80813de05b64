/*
 * Holds the PKIX certification path algorithm name in an enum with no instances.
 */
package de.prinotor.commons.algorithm;

/**
 * Subsumes constants for certification path algorithms.
 */
public enum CertPathAlgorithms {
    ;

    public enum CertPathNames {
        ;
        public static final String PKIX = "PKIX";
    }
}
