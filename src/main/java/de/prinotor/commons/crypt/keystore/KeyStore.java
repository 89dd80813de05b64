/*
 * Gives the opened key store type a static entry point, loader(), that returns the one shared
 * KeyStoreLoaders instance.
 */
package de.prinotor.commons.crypt.keystore;

/**
 * An opened key store, see {@link KeyStoreWrapper}. Opened through {@link #loader()}.
 */
public interface KeyStore extends KeyStoreHolder {

    /**
     * @return the loaders of key stores
     */
    static KeyStoreLoaders loader() {
        return KeyStoreLoaders.instance();
    }
}
