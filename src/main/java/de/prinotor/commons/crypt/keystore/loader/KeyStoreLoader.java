/*
 * Opens a key store from bytes without being told its type, trying each JDK type in TYPES until
 * one loads, and returns the result as a KeyStoreWrapper holding the same password. The bytes are
 * copied at construction, so one loader can open the store any number of times. withPassword and
 * builder are further ways into the same open method.
 */
package de.prinotor.commons.crypt.keystore.loader;

import de.prinotor.commons.builder.password.PasswordBuilder;
import de.prinotor.commons.crypt.keystore.KeyStoreWrapper;
import de.prinotor.commons.lang.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Optional;

/**
 * Loads one key store from its bytes. The type is found out: PKCS#12 is tried first, then JKS.
 */
public final class KeyStoreLoader {

    /**
     * The order matters: PKCS12 is tried first, and its failure is the one reported when every
     * type fails.
     */
    private static final String[] TYPES = {"PKCS12", "JKS"};

    private final byte[] data;

    public KeyStoreLoader(final byte @NonNull [] data) {
        this.data = data.clone();
    }

    /**
     * Opens the key store.
     *
     * @param password the password of the key store and its keys
     * @return the opened key store
     * @throws IllegalArgumentException if the data is no key store or the password is wrong
     */
    public KeyStoreWrapper open(final char[] password) {
        Exception failure = null;
        for (final String type : TYPES) {
            try {
                final KeyStore keyStore = KeyStore.getInstance(type);
                // A new stream for each attempt, so each type reads from the first byte. A null
                // password loads without the integrity check, as KeyStore.load allows.
                keyStore.load(new ByteArrayInputStream(data), password);
                return new KeyStoreWrapper(keyStore, password);
            } catch (final IOException | GeneralSecurityException e) {
                if (failure == null) {
                    // Only the first failure is kept, so the message reports why PKCS12 failed
                    // even when JKS failed afterwards too.
                    failure = e;
                }
            }
        }
        throw new IllegalArgumentException("Unable to open key store: " + failure.getMessage(), failure);
    }

    /**
     * Opens the key store with the given password, see {@link #open(char[])}; an empty password
     * opens it without one.
     */
    public KeyStoreWrapper withPassword(final @NonNull Optional<String> password) {
        // An empty Optional becomes a null password rather than an empty array.
        return open(password.map(String::toCharArray).orElse(null));
    }

    /**
     * @return the last step that opens the key store with a password
     */
    public PasswordBuilder<KeyStoreWrapper> builder() {
        // The method reference adapts open to PasswordBuilder's single method.
        return this::open;
    }
}
