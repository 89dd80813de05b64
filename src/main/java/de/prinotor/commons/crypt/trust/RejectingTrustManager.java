/*
 * Implements an extended X.509 trust manager whose every check fails. Each method first validates
 * its arguments with the illegal-argument validator and then throws CertificateException, and no
 * issuer is advertised. A TLS stack using it therefore rejects every peer chain, as client and as
 * server, over plain, socket-bound and engine-bound handshakes alike.
 */
package de.prinotor.commons.crypt.trust;

import de.prinotor.commons.validate.Validator;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

/**
 * Watch out: Within this context, `rejecting` does not mean that the trust manager does not accept
 * a specific certificate. Conversely, it rejects all certificates by throwing a CertificateException
 * for every provided principal.
 */
public class RejectingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {

    /**
     * A zero-length array has no slots to modify, so one instance is shared by every
     * getAcceptedIssuers call.
     */
    private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];

    @Override
    @SneakyThrows
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);

        throw new CertificateException("This trust manager does NEVER trust any certificate purposely!");
    }

    /**
     * Mirrors checkClientTrusted and, like it, is final, so subclasses cannot change the
     * two-argument checks.
     */
    @Override
    @SneakyThrows
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);

        throw new CertificateException("This trust manager does NEVER trust any certificate purposely!");
    }

    /**
     * Returns the empty array rather than null, so callers see that no issuer is accepted.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTIFICATES;
    }

    /**
     * Besides chain and authType, the socket-bound and engine-bound variants also reject a null
     * Socket or SSLEngine before the unconditional CertificateException.
     */
    @Override
    @SneakyThrows
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket vostro) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(vostro);

        throw new CertificateException("This trust manager does NEVER trust any certificate purposely!");
    }

    @Override
    @SneakyThrows
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine vostro) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(vostro);

        throw new CertificateException("This trust manager does NEVER trust any certificate purposely!");
    }

    @Override
    @SneakyThrows
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket vostro) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(vostro);

        throw new CertificateException("This trust manager does NEVER trust any certificate purposely!");
    }

    @Override
    @SneakyThrows
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine vostro) {
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(chain);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notBlank(authType);
        Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(vostro);

        throw new CertificateException("This trust manager does NEVER trust any certificate purposely!");
    }
}
