/*
 * Implements an extended X.509 trust manager that accepts any chain: each check only validates the
 * shape of its arguments and returns normally. The sole way a check fails is an
 * IllegalArgumentException. That happens for a null or empty chain, a null or blank authType, or a
 * null Socket or SSLEngine.
 */
package de.prinotor.commons.crypt.trust;

import de.prinotor.commons.validate.Validator;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts in all certificates and turns off certificate checking. Be aware that potential issues of
 * man in the middle attacks cannot be excluded with using this class.
 */
public class TrustAllManager extends X509ExtendedTrustManager implements X509TrustManager {

    /**
     * Being empty, a single instance serves all getAcceptedIssuers calls.
     */
    private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];

    /**
     * Returning without an exception is what signals trust; for example, any one-certificate chain
     * with authType RSA passes. This method and checkServerTrusted are final, so subclasses cannot
     * add checks to the two-argument forms.
     */
    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
    }

    /**
     * No issuers are listed, yet the checks still accept every chain.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTIFICATES;
    }

    /**
     * The extended variants additionally require a non-null Socket or SSLEngine, though neither is
     * otherwise used.
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket vostro) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(vostro);
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine vostro) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(vostro);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket vostro) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(vostro);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine vostro) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(vostro);
    }
}
