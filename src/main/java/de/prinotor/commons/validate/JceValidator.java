/*
 * Checks at run time that the JVM allows AES keys of unrestricted length, and reports any
 * restriction through the implementor's IllegalStateException factory.
 */
package de.prinotor.commons.validate;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * Provides validation methods for the Java Cryptograhy Extensions (JCE).
 */
public interface JceValidator extends ExceptionFactory<IllegalStateException> {

    /**
     * Ensures that Java's Unlimited Strength Java Cryptography Extension (JCE) is available. If
     * this is not the case, then an IllegalStateException will be thrown.
     */
    default void requireUnlimitedJce() {

        try {

            // INFO: The checked value is typically Integer.MAX_VALUE only with JCE being availables.

            if (Cipher.getMaxAllowedKeyLength("AES") != Integer.MAX_VALUE) {

                // Thrown inside the try, this IllegalStateException is not caught by the
                // NoSuchAlgorithmException handler below and leaves directly.
                throw newThrowable(
                        "The current JVM does not provide the Unlimited Strength Java Cryptography Extension (JCE)!"
                );
            }

        } catch (final NoSuchAlgorithmException e) {

            // An unknown AES algorithm is reported with the same message as a limited key length.
            throw newThrowable(
                    "The current JVM does not provide the Unlimited Strength Java Cryptography Extension (JCE)!"
            );
        }
    }
}
