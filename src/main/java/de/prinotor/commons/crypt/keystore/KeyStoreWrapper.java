/*
 * Wraps an opened java.security.KeyStore together with the password that opened it, and reads
 * entries from it, unlocking every private key with that same password. KeyStoreLoader.open
 * creates it, and the nested Loading builder collects the bytes and hands them to KeyStoreLoaders,
 * so opening always goes from bytes to loader to wrapper. The store object is shared as given,
 * while the password is copied both on the way in and on the way out.
 */
package de.prinotor.commons.crypt.keystore;

import de.prinotor.commons.crypt.keystore.loader.KeyStoreLoader;
import de.prinotor.commons.lang.annotation.NonNull;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Optional;

/**
 * An opened key store with its password. Opened by
 * <code>KeyStoreWrapper.builder().loadBytes(bytes).build().open(password)</code> (or without
 * <code>build()</code>).
 */
public final class KeyStoreWrapper implements KeyStore {

    private final java.security.KeyStore keyStore;
    private final char[] password;

    public KeyStoreWrapper(final java.security.@NonNull KeyStore keyStore, final char[] password) {
        this.keyStore = keyStore;
        // A copy, so clearing the caller's array afterwards leaves the kept password unchanged;
        // null stays null and means no password.
        this.password = password != null ? password.clone() : null;
    }

    public static Loading builder() {
        return new Loading();
    }

    @Override
    public java.security.KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public char[] getPassword() {
        // Returns a fresh copy on each call, so callers may wipe it without affecting later
        // getEntry calls.
        return password != null ? password.clone() : null;
    }

    /**
     * @return the aliases of the key store
     * @throws IllegalStateException if the key store cannot be read
     */
    public Enumeration<String> aliases() {
        try {
            return keyStore.aliases();
        } catch (final KeyStoreException e) {
            // KeyStore.aliases throws KeyStoreException only for a store that was never loaded,
            // such as one passed unloaded to the public constructor; it is rethrown unchecked.
            throw new IllegalStateException("Unable to read key store aliases", e);
        }
    }

    /**
     * Returns the entry of the given alias; its key is unlocked with the key store's password.
     *
     * @throws IllegalStateException if the entry cannot be read (e.g. its key has another password)
     */
    @Override
    public KeyStoreEntry getEntry(final String alias) {
        try {
            final Certificate certificate = keyStore.getCertificate(alias);
            // For an unknown alias, getCertificate returns null and isKeyEntry is false, so the
            // entry comes back with both parts empty. Trusted certificate entries skip getKey and
            // carry only the certificate. A key stored under a different password makes getKey
            // throw UnrecoverableKeyException, a GeneralSecurityException, which is rethrown
            // below.
            final Key key = keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, password) : null;
            return new KeyStoreEntry(alias, certificate, key);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Unable to read key store entry " + alias, e);
        }
    }

    /**
     * @return the entry of the first alias, empty if the key store has none
     */
    public Optional<KeyStoreEntry> firstEntry() {
        // Collections.list reads all aliases into a list first; only the first one, in the store's
        // enumeration order, is turned into an entry.
        return Collections.list(aliases()).stream().findFirst().map(this::getEntry);
    }

    /**
     * @return the entry of the first alias that holds a certificate, empty if there is none
     */
    public Optional<KeyStoreEntry> getCertificateEntry() {
        // The stream is lazy, so getEntry runs only up to the first entry that has a certificate;
        // an earlier key entry whose key cannot be unlocked still throws before that point.
        return Collections.list(aliases()).stream()
                .map(this::getEntry)
                .filter(entry -> entry.getCertificate().isPresent())
                .findFirst();
    }

    /**
     * Collects the source of the key store to open.
     */
    public static final class Loading {

        /**
         * Held by reference and not copied; the loader copies it when build runs.
         */
        private byte[] data;

        private Loading() {
        }

        /**
         * @param bytes the key store's bytes (PKCS#12 or JKS)
         * @return this
         */
        public Loading loadBytes(final byte @NonNull [] bytes) {
            // Each call replaces the bytes, so the last call before build wins.
            this.data = bytes;
            return this;
        }

        /**
         * @return the loader of the key store
         */
        public KeyStoreLoader build() {
            // Requires loadBytes first: with data still null, the loader's clone throws
            // NullPointerException. Every call makes a new loader.
            return KeyStoreLoaders.instance().load(data);
        }

        /**
         * Same as <code>build().open(password)</code>.
         */
        public KeyStoreWrapper open(final char[] password) {
            return build().open(password);
        }
    }
}
