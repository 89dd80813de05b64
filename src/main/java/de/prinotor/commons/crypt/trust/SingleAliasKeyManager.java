/*
 * Supplies JSSE with key material for exactly one alias fixed at construction. Every alias query
 * or choice returns that alias regardless of key type, issuers, socket or engine. Key and
 * certificate lookups go to the KeyStoreHolder by whatever alias the caller passes. Nothing is
 * validated, so a null alias is handed back as is.
 */
package de.prinotor.commons.crypt.trust;

import de.prinotor.commons.crypt.keystore.KeyStoreHolder;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides KeyManager functionality that only works with a single (preset) key alias.
 */
public final class SingleAliasKeyManager extends X509ExtendedKeyManager implements X509KeyManager {

    static final Logger LOG = LoggerFactory.getLogger(SingleAliasKeyManager.class);

    private final KeyStoreHolder entries;
    private final String alias;

    /**
     * Neither the holder nor the alias is checked here; both are kept as given for the manager's
     * lifetime.
     */
    public SingleAliasKeyManager(final KeyStoreHolder entries,
                                 final String alias) {
        this.entries = entries;
        this.alias = alias;
    }

    @Override
    public String[] getServerAliases(final String nonUsage0,
                                     final Principal[] nonUsage1) {

        return new String[]{alias};
    }

    /**
     * Looks up the requested alias, not the preset one, and casts the entry's optional private
     * key; an empty optional yields null.
     */
    @Override
    public PrivateKey getPrivateKey(final String requestedAlias) {
        return (PrivateKey) entries.getEntry(requestedAlias).getPrivateKey().orElse(null);
    }

    @Override
    public String[] getClientAliases(final String nonUsage0,
                                     final Principal[] nonUsage1) {

        return new String[]{alias};
    }

    /**
     * Builds a chain of exactly one element from the entry's certificate, cast to X509Certificate.
     * No intermediates are added, and an absent certificate gives null.
     */
    @Override
    public X509Certificate[] getCertificateChain(final String requestedAlias) {
        return entries.getEntry(requestedAlias).getCertificate()
                .map(certificate -> new X509Certificate[]{(X509Certificate) certificate}).orElse(null);
    }

    @Override
    public String chooseServerAlias(final String nonUsage0,
                                    final Principal[] nonUsage1,
                                    final Socket nonUsage2) {

        return alias;
    }

    @Override
    public String chooseClientAlias(final String[] nonUsage0,
                                    final Principal[] nonUsage1,
                                    final Socket nonUsage2) {

        return alias;
    }

    @Override
    public String chooseEngineServerAlias(final String nonUsage0,
                                          final Principal[] nonUsage1,
                                          final SSLEngine nonUsage2) {

        return alias;
    }

    @Override
    public String chooseEngineClientAlias(final String[] nonUsage0,
                                          final Principal[] nonUsage1,
                                          final SSLEngine nonUsage2) {

        return alias;
    }
}
