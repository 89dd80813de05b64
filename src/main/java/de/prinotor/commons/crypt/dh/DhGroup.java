/*
 * Maps each RFC 7919 finite field group from Bouncy Castle to an enum constant, looked up by the
 * bit length of its prime. getParameterSpec converts a group into a JCA spec for key generation.
 */
package de.prinotor.commons.crypt.dh;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;

/**
 * The finite field Diffie-Hellman groups of RFC 7919, one per key size.
 */
public enum DhGroup {

    FFDHE2048(DHStandardGroups.rfc7919_ffdhe2048),
    FFDHE3072(DHStandardGroups.rfc7919_ffdhe3072),
    FFDHE4096(DHStandardGroups.rfc7919_ffdhe4096),
    FFDHE6144(DHStandardGroups.rfc7919_ffdhe6144),
    FFDHE8192(DHStandardGroups.rfc7919_ffdhe8192);

    /**
     * Shared Bouncy Castle parameters; this enum only reads them.
     */
    private final DHParameters parameters;

    DhGroup(final DHParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * @return the group used when no key size is given (2048 bit)
     */
    public static DhGroup getDefault() {
        return FFDHE2048;
    }

    /**
     * Returns the group whose prime has the given bit length.
     *
     * @param keySize the key size in bit
     * @return the group
     * @throws InvalidAlgorithmParameterException if no group has that size
     */
    public static DhGroup forKeySize(final int keySize) throws InvalidAlgorithmParameterException {
        // Linear search over the constants: forKeySize(3072) returns FFDHE3072, while 1024 matches
        // none and throws.
        for (final DhGroup group : values()) {
            if (group.getKeySize() == keySize) {
                return group;
            }
        }
        throw new InvalidAlgorithmParameterException("No Diffie-Hellman group for key size " + keySize);
    }

    public int getKeySize() {
        // Derived from the prime on every call rather than stored, so the size always matches the
        // parameters.
        return parameters.getP().bitLength();
    }

    /**
     * @return the group's prime and generator
     */
    public DHParameterSpec getParameterSpec() {
        // Builds a new JCA spec on every call from the prime and generator, without a private
        // value length.
        return new DHParameterSpec(parameters.getP(), parameters.getG());
    }
}
