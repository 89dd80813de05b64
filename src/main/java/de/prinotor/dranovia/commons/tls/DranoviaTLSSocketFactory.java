/*
 * An SSLSocketFactory that forwards every call to the factory of the SSLContext given at
 * construction, so every socket it makes carries that context's key and trust material. Setting it
 * on a port, for example through BindingProviders.setSslSocketFactory, makes the port's HTTPS
 * connections use it.
 */
package de.prinotor.dranovia.commons.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory the connector's SOAP ports are built with: it creates its sockets from the
 * given SSLContext, which holds the client's key and trust material.
 */
public class DranoviaTLSSocketFactory extends SSLSocketFactory {

    /**
     * Taken once in the constructor; every override below delegates to it and adds nothing.
     */
    private final SSLSocketFactory tlsFactory;

    public DranoviaTLSSocketFactory(final SSLContext sslContext) {
        this.tlsFactory = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return tlsFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return tlsFactory.getSupportedCipherSuites();
    }

    /**
     * Makes an unconnected socket that the caller connects later. The SocketFactory default of
     * this method throws instead, so delegating it lets callers that connect with a timeout work.
     */
    @Override
    public Socket createSocket() throws IOException {
        return tlsFactory.createSocket();
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over a socket that is already connected; autoClose decides whether closing
        // the TLS socket also closes the underlying one.
        return tlsFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return tlsFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        return tlsFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return tlsFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return tlsFactory.createSocket(address, port, localAddress, localPort);
    }
}
