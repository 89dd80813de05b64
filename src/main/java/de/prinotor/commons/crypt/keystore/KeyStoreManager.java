/*
 * Offers a two-step fluent path to a KeyStoreLoader: builder() returns a SourceStep, source(bytes)
 * returns a Builder, and that builder's single method creates the loader.
 */
package de.prinotor.commons.crypt.keystore;

import de.prinotor.commons.builder.Builder;
import de.prinotor.commons.crypt.keystore.loader.KeyStoreLoader;
import de.prinotor.commons.lang.annotation.NonNull;

/**
 * Entry to open key stores: <code>KeyStoreManager.builder().source(bytes).build().open(password)</code>.
 */
public final class KeyStoreManager {

    private KeyStoreManager() {
    }

    public static SourceStep builder() {
        // The outer lambda implements SourceStep and the inner one implements Builder. The loader,
        // which copies the bytes, is made only when the builder runs, so changes to the array
        // before then are seen.
        return source -> () -> KeyStoreLoaders.instance().load(source);
    }

    /**
     * Sets the key store's bytes.
     */
    @FunctionalInterface
    public interface SourceStep {

        @NonNull Builder<KeyStoreLoader> source(byte @NonNull [] source);
    }
}
