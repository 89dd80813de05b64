/*
 * Builds the mail servers' TLS server socket factory on the first call and returns that same
 * factory to every later caller. The synchronized method makes concurrent first calls build it
 * only once.
 */
package de.prinotor.puppetry.controller.mail;

import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The TLS server sockets of the SMTPS and POP3S servers, with a key created once per run.
 */
public final class ServerSocketFactoryProvider {

    private static ServerSocketFactory factory;

    private ServerSocketFactoryProvider() {
    }

    public static synchronized ServerSocketFactory getFactory() {
        if (factory == null) {
            try {
                final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                // The generated key store bytes are loaded as PKCS12 with
                // AuthenticationData.STORE_PASS, and the same password then unlocks the keys.
                keyStore.load(new ByteArrayInputStream(KeyStoreUtils.generateKeystore("puppetry")),
                        AuthenticationData.STORE_PASS);
                final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, AuthenticationData.STORE_PASS);
                final SSLContext context = SSLContext.getInstance("TLS");
                // Only key managers are set; null trust managers and a null random source make
                // SSLContext use the platform defaults.
                context.init(keyManagers.getKeyManagers(), null, null);
                factory = context.getServerSocketFactory();
            } catch (GeneralSecurityException | IOException e) {
                // The field stays null on failure, so the next call tries again.
                throw new IllegalStateException("Could not create the TLS server sockets of the mail servers", e);
            }
        }
        return factory;
    }
}
