/*
 * Holds one alias's certificate and key as read by KeyStoreWrapper.getEntry, with every field
 * final and set once. Null fields mean absent and come back as empty Optionals, so an unknown
 * alias yields an entry with both parts empty rather than an exception.
 */
package de.prinotor.commons.crypt.keystore;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Optional;

/**
 * One alias of a key store: its certificate and its key, each if present.
 */
public final class KeyStoreEntry {

    private final String alias;
    private final Certificate certificate;
    /**
     * Null unless the alias is a key entry; the getter wraps it, so callers never see null.
     */
    private final Key privateKey;

    public KeyStoreEntry(final String alias, final Certificate certificate, final Key privateKey) {
        this.alias = alias;
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * @return the certificate of the entry (of a key entry: the first of its chain)
     */
    public Optional<Certificate> getCertificate() {
        return Optional.ofNullable(certificate);
    }

    /**
     * @return the key of the entry, present for key entries only
     */
    public Optional<Key> getPrivateKey() {
        return Optional.ofNullable(privateKey);
    }
}
