/*
 * Groups standard JCA cipher and algorithm names as string constants, meant for lookups by name,
 * inside enums that have no instances.
 */
package de.prinotor.commons.algorithm;

/**
 * Subsumes constants for cipher algorithms.
 */
public enum CipherAlgorithms {
    ;

    public enum CipherNames {
        ;
        public static final String PBE = "PBE";
        public static final String RC2 = "RC2";
        public static final String AES = "AES";
        public static final String DES = "DES";
        public static final String DESEDE = "DESede";
        public static final String BLOWFISH = "Blowfish";
        /**
         * DSA and DiffieHellman repeat the same strings as AsymmetricAlgorithms.KeyPairAlgorithms.
         */
        public static final String DSA = "DSA";
        public static final String DIFFIE_HELLMAN = "DiffieHellman";
        public static final String OAEP = "OAEP";
    }
}
