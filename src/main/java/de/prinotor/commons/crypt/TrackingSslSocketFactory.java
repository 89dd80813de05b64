/*
 * Wraps another SSL socket factory so that every socket it creates is also recorded, letting a
 * caller later close all of them at once. Each createSocket overload hands its arguments unchanged
 * to the delegate and passes the result through track. The cipher suite queries go straight to the
 * delegate. The socket list is the only shared state; being a copy-on-write list, it lets socket
 * creation and bulk closing run on different threads without the iteration failing.
 */
package de.prinotor.commons.crypt;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.validate.Validator2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A tracking <code>SSLSocketFactory</code>, that tracks the sockets created by this factory and therefore is able to shutdown these sockets by calling {@link #closeTrackedSockets()}.
 *
 */
public class TrackingSslSocketFactory extends SSLSocketFactory {

    private static final Logger log = LoggerFactory.getLogger(TrackingSslSocketFactory.class);

    private final SSLSocketFactory delegate;

    /**
     * Holds every socket created since the last prune; closed sockets stay here until the next
     * track or closeTrackedSockets call removes them.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public TrackingSslSocketFactory(final @NonNull SSLSocketFactory delegate) {
        this.delegate = Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(delegate);
    }

    /**
     * If the delegate throws, nothing is tracked and the IOException reaches the caller; the same
     * holds for every overload below.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return track(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return track(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return track(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return track(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return track(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    /** Keeps the new socket and forgets those closed since, so closed sockets do not pile up. */
    private Socket track(Socket socket) {
        sockets.removeIf(Socket::isClosed);
        sockets.add(socket);
        return socket;
    }

    public void closeTrackedSockets()  {
        log.trace("Closing [{}] sockets created earlier by this SSLSocketFactory.", sockets.size());
        // The iteration runs over a snapshot taken when it starts, so a socket created
        // concurrently is not closed here and stays tracked.
        sockets.forEach((socket) -> {
            try {
                socket.close();
            } catch (IOException e) {
                log.warn("Socket could not be closed.", e);
            }
        });
        // Only closed sockets are dropped, so one whose close failed and is still open remains
        // tracked for a later call.
        sockets.removeIf(Socket::isClosed);
    }

}
