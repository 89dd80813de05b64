/*
 * Prepares JSSE manager factories from a KeyStoreHolder. Both methods check their arguments with
 * the illegal-argument validator, read the holder's key store and pass it to the factory's init.
 * The key manager path also hands over the holder's password.
 */
package de.prinotor.commons.crypt.keystore;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.UtilityClass;
import de.prinotor.commons.validate.Validator;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides custom initialization methods for TrustManagerFactory and
 * KeyManagerFactory.
 */
@UtilityClass
public enum FactoryInitializer {
    ;

    private static final Logger LOG = LoggerFactory.getLogger(FactoryInitializer.class);

    @SneakyThrows
    public static void initTrustFactory(final @NonNull TrustManagerFactory tmf,
                                        final @NonNull KeyStoreHolder keyStoreHolder) {

        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(tmf);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(keyStoreHolder);

        final KeyStore keyStore = keyStoreHolder.getKeyStore();

        // This assertion is evaluated only when the JVM runs with assertions enabled (-ea).
        assert keyStore != null;

        tmf.init(keyStore);
    }

    @SneakyThrows
    public static void initKeyFactory(final @NonNull KeyManagerFactory kmf,
                                      final @NonNull KeyStoreHolder keyStoreHolder) {

        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(kmf);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(keyStoreHolder);

        final KeyStore keyStore = keyStoreHolder.getKeyStore();

        assert keyStore != null;

        // The key manager factory also needs the holder's password to recover the private keys
        // from the store.
        kmf.init(keyStore, keyStoreHolder.getPassword());
    }
}
