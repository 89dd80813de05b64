/*
 * Client-side SSLSocketFactory that builds a TLSv1.2 SSLContext from one key manager over a
 * keystore and a caller-supplied trust manager, then delegates socket creation to that context's
 * factory. Each of the seven createSocket overloads passes the delegate's socket through
 * setTLSSettings. That method pins the eight listed cipher suites, TLSv1.2 only, a 10-second read
 * timeout and client mode, and, when DhParameterProvider is enabled, limits DH key agreement to
 * its configured parameters. After construction the only state is the final delegate factory.
 */
package de.prinotor.puppetry.controller.security;

import de.prinotor.commons.lang.annotation.Immutable;
import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.Nullable;
import de.prinotor.commons.lang.annotation.Pure;
import de.prinotor.commons.crypt.keystore.KeyStoreWrapper;
import de.prinotor.commons.crypt.trust.SingleAliasKeyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

@Immutable
public class DranoviaPSTLSSocketFactory
        extends SSLSocketFactory {

    /**
     * Used both to obtain the SSLContext and as the only enabled protocol, so the context and its
     * sockets agree.
     */
    public static final @NonNull String TLS_PROTOCOL_V1_2 = "TLSv1.2";

    public static final @NonNull String TLS_DHE_RSA_WITH_AES_128_CBC_SHA = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA";
    public static final @NonNull String TLS_DHE_RSA_WITH_AES_256_CBC_SHA = "TLS_DHE_RSA_WITH_AES_256_CBC_SHA";

    public static final @NonNull String TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
    public static final @NonNull String TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
    public static final @NonNull String TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
    public static final @NonNull String TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384";
    public static final @NonNull String TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    public static final @NonNull String TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";

    /**
     * Factory of the context built in the constructor; its sockets lack this class's settings
     * until setTLSSettings runs on them.
     */
    private final @NonNull SSLSocketFactory tlsFactory;


    public DranoviaPSTLSSocketFactory(
            final @NonNull KeyStoreWrapper keyStore
            , final String passwordMandant
            , final @NonNull TrustManager trustManager)
            throws KeyManagementException, NoSuchAlgorithmException {
        // getKeyManagers is static because instance methods cannot be called before the
        // constructor chain runs; the single trust manager is wrapped in a one-element array.
        this(getKeyManagers(keyStore, passwordMandant), new TrustManager[]{trustManager}, null);
    }

    private DranoviaPSTLSSocketFactory(
            final @NonNull KeyManager[] keyManagers
            , final @NonNull TrustManager[] trustManagers
            , final @Nullable SecureRandom secureRandom)
            throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL_V1_2);

        // A null SecureRandom makes the context fall back to its default source of randomness.
        sslContext.init(keyManagers, trustManagers, secureRandom);
        tlsFactory = sslContext.getSocketFactory();
    }

    @Override
    public @NonNull String[] getDefaultCipherSuites() {
        return getSupportedCipherSuites();
    }

    @Override
    @Pure
    public @NonNull String[] getSupportedCipherSuites() {
        // A new array is built on each call, so a caller that edits the returned array does not
        // change the suites applied to later sockets.
        return new String[] {TLS_DHE_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_RSA_WITH_AES_256_CBC_SHA
            , TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
            , TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384
            , TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384};
    }

    private void setTLSSettings(final @NonNull Socket aSocket) throws SocketException {
        // The cast throws ClassCastException for a non-SSL socket; sockets from an SSLContext's
        // factory are SSLSockets.
        SSLSocket sslSocket = (SSLSocket) aSocket;

        sslSocket.setEnabledCipherSuites(getSupportedCipherSuites());
        // 10 * 1000 ms = 10 s read timeout; a blocking read, including during the handshake, that
        // waits that long throws SocketTimeoutException.
        sslSocket.setSoTimeout(10 * 1000);
        sslSocket.setEnabledProtocols(new String[] {TLS_PROTOCOL_V1_2});
        sslSocket.setUseClientMode(true);

        if (DhParameterProvider.isEnabled()) {
            // restrict DH key agreement to the configured parameters
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            // The parameters are read after the suites and protocols are set, so writing them back
            // keeps those values; changes to this copy take effect only through setSSLParameters.
            sslParameters.setAlgorithmConstraints(new DhParameterConstraints(DhParameterProvider.getInstance().getParameterSpec()));
            sslSocket.setSSLParameters(sslParameters);
        }
    }

    @Override
    public @NonNull Socket createSocket() throws IOException {
        // Unconnected socket; the settings are applied before the caller connects it, so they
        // govern its first handshake.
        Socket socket = tlsFactory.createSocket();

        setTLSSettings(socket);
        return socket;
    }

    @Override
    public @NonNull Socket createSocket(final @NonNull InetAddress arg0, final int arg1) throws IOException {
        Socket socket = tlsFactory.createSocket(arg0, arg1);

        setTLSSettings(socket);
        return socket;
    }

    @Override
    public @NonNull Socket createSocket(final @NonNull InetAddress arg0, final int arg1, final @NonNull InetAddress arg2, final int arg3) throws IOException {
        Socket socket = tlsFactory.createSocket(arg0, arg1, arg2, arg3);

        setTLSSettings(socket);
        return socket;
    }

    @Override
    public @NonNull Socket createSocket(final @NonNull Socket arg0, final @NonNull InputStream arg1, final boolean arg2) throws IOException {
        // Layers TLS over an already connected socket; the settings still take effect because the
        // handshake has not started yet.
        Socket socket = tlsFactory.createSocket(arg0, arg1, arg2);

        setTLSSettings(socket);
        return socket;
    }

    @Override
    public @NonNull Socket createSocket(final @NonNull Socket arg0, final @NonNull String arg1, final int arg2, final boolean arg3) throws IOException {
        Socket socket = tlsFactory.createSocket(arg0, arg1, arg2, arg3);

        setTLSSettings(socket);
        return socket;
    }

    @Override
    public @NonNull Socket createSocket(final @NonNull String arg0, final int arg1) throws IOException {
        Socket socket = tlsFactory.createSocket(arg0, arg1);

        setTLSSettings(socket);
        return socket;
    }

    @Override
    public @NonNull Socket createSocket(final @NonNull String arg0, final int arg1, final @NonNull InetAddress arg2, final int arg3) throws IOException {
        Socket socket = tlsFactory.createSocket(arg0, arg1, arg2, arg3);


        assert socket instanceof SSLSocket;
        setTLSSettings(socket);
        return socket;

    }

    public static @NonNull KeyManager[] getKeyManagers(
            final @NonNull KeyStoreWrapper keyStore
            , final String aPwMandant) {
        // A single SingleAliasKeyManager over the keystore, given the password exactly as passed.
        return new KeyManager[]{new SingleAliasKeyManager(keyStore, aPwMandant)};
    }

    public static final @NonNull String SUN_X509_ALGORITHM = "SunX509";
}
