/*
 * Groups standard JCA key pair algorithm names as string constants inside enums that have no
 * instances, so they serve only as namespaces.
 */
package de.prinotor.commons.algorithm;

/**
 * Subsumes constants for asymmetric algorithms.
 */
public enum AsymmetricAlgorithms {
    ;

    public enum KeyPairAlgorithms {
        ;
        public static final String DSA = "DSA";
        public static final String DIFFIE_HELLMAN = "DiffieHellman";
    }
}
