/*
 * Resolves the Diffie-Hellman parameters once and caches them for the rest of the run. The first
 * getInstance call reads the system property, and later changes to it have no effect. isEnabled,
 * by contrast, reads the property afresh on each call.
 */
package de.prinotor.puppetry.controller.security;

import de.prinotor.commons.crypt.dh.DhGroup;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.spec.DHParameterSpec;

/**
 * The Diffie-Hellman group that the connector's TLS client accepts from a server. It is chosen by
 * the key size in the system property {@value #KEY_SIZE_PROPERTY} (e.g. 2048 for the RFC 7919
 * group ffdhe2048); without the property any group is accepted.
 */
public final class DhParameterProvider {

    public static final String KEY_SIZE_PROPERTY = "puppetry.dh.keySize";

    private static DhParameterProvider instance;

    private final DHParameterSpec parameterSpec;

    private DhParameterProvider(DHParameterSpec parameterSpec) {
        this.parameterSpec = parameterSpec;
    }

    public static boolean isEnabled() {
        return System.getProperty(KEY_SIZE_PROPERTY) != null;
    }

    /**
     * @throws IllegalStateException if the property names no key size of an RFC 7919 group
     */
    public static synchronized DhParameterProvider getInstance() {
        if (instance == null) {
            final String keySize = System.getProperty(KEY_SIZE_PROPERTY);
            try {
                // The value is trimmed before parsing, so " 2048 " works. A missing property falls
                // back to DhGroup's default group.
                final DhGroup group = keySize == null ? DhGroup.getDefault() : DhGroup.forKeySize(Integer.parseInt(keySize.trim()));
                instance = new DhParameterProvider(group.getParameterSpec());
            } catch (NumberFormatException | InvalidAlgorithmParameterException e) {
                throw new IllegalStateException("No Diffie-Hellman group for " + KEY_SIZE_PROPERTY + "=" + keySize, e);
            }
        }
        return instance;
    }

    public DHParameterSpec getParameterSpec() {
        return parameterSpec;
    }
}
