/*
 * Turns key store sources into KeyStoreLoader objects. Every source ends in load(byte[]), so bytes
 * and files are handled alike, and the store type is only detected later, when the loader opens
 * them. One eagerly created instance is shared through instance(), and it holds no state.
 */
package de.prinotor.commons.crypt.keystore;

import de.prinotor.commons.crypt.keystore.loader.KeyStoreLoader;
import de.prinotor.commons.lang.annotation.NonNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates loaders of key stores from their sources.
 */
public final class KeyStoreLoaders {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final KeyStoreLoaders INSTANCE = new KeyStoreLoaders();

    private KeyStoreLoaders() {
    }

    public static KeyStoreLoaders instance() {
        return INSTANCE;
    }

    /**
     * @param data the key store's bytes (PKCS#12 or JKS)
     * @return a loader of that key store
     */
    public KeyStoreLoader load(final byte @NonNull [] data) {
        return new KeyStoreLoader(data);
    }

    /**
     * Same as {@link #load(byte[])}.
     */
    public KeyStoreLoader fromBytes(final byte @NonNull [] data) {
        return load(data);
    }

    /**
     * @param file the key store's file (PKCS#12 or JKS)
     * @return a loader of that key store
     * @throws UncheckedIOException if the file cannot be read
     */
    public KeyStoreLoader fromFile(final @NonNull Path file) {
        try {
            // The whole file is read into memory before a loader exists, so a missing or
            // unreadable file fails here and not at open.
            return load(Files.readAllBytes(file));
        } catch (final IOException e) {
            // Wrapped unchecked so fromFile can be chained without a throws clause; the path is
            // kept in the message.
            throw new UncheckedIOException("Unable to read key store file " + file, e);
        }
    }
}
