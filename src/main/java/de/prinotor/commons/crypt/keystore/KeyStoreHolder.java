package de.prinotor.commons.crypt.keystore;

import de.prinotor.commons.lang.annotation.NonNull;

/**
 * Holds an opened key store together with the password that opened it.
 */
public interface KeyStoreHolder {

    /**
     * @return the opened key store
     */
    java.security.@NonNull KeyStore getKeyStore();

    /**
     * @return the password of the key store, also used for its private keys
     */
    char[] getPassword();

    /**
     * Returns the entry of the given alias.
     *
     * @param alias the alias
     * @return the entry; its certificate and key are empty if the alias is unknown
     */
    @NonNull KeyStoreEntry getEntry(String alias);
}
