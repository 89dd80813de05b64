/*
 * Sends CETP events to one host and port over a TCP connection that is opened lazily. send encodes
 * the event into a frame with EventCodec.toFrame and hands it to write, which calls connect to
 * create the socket on first use and reuses it for later events. close releases the socket and
 * marks the client closed, after which connect and send fail their state checks. The static
 * sendToUri and sendToAddress helpers create a short-lived client for each event and close it
 * through try-with-resources.
 */
package de.prinotor.dranovia.events.client;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.dranovia.events.EventCodec;
import de.dranovia.ws.conn.eventservice.v7.Event;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.SocketFactory;
import javax.xml.bind.JAXBException;

public class EventClient implements Closeable {

    public static final int DEFAULT_TIMEOUT_MS = 5000;

    private final String        host;
    private final int           port;
    private final SocketFactory socketFactory;
    /**
     * Applied as SO_TIMEOUT on the created socket, so it limits blocking reads, not the connect
     * done by the factory.
     */
    private final int           timeout;

    private Socket socket; // null-pointer indicates that socket hasn't been created yet/-no more
    private boolean     closed; // true means client as already release all of its fields including socket


    /**
     * Create a new EventClient instance, which provides opportunities for a straightforward
     * sending of event-objects to a specified peer (specified by host/port).
     *
     * @param host          name of the peer to whom all upcoming events are send to.
     * @param port          tcp-port the peer listening on
     * @param socketFactory factory for creating sockets representing the tcp-connection
     * @param timeout       (socket-read-timeout in milliseconds), how long to wait for a response
     */
    public EventClient(final String host, final int port, final SocketFactory socketFactory, final int timeout) {
        // Null host or factory are rejected here by the validator; the port is stored without a
        // check.
        this.host          = Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(host);
        this.port          = port;
        this.socketFactory = Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(socketFactory);
        this.timeout       = timeout;
        // state related
        this.socket = null;
        this.closed = false;
    }

    public EventClient(final URI endpoint){
        this(endpoint, SocketFactory.getDefault());
    }

    public EventClient(final URI endpoint, final SocketFactory socketFactory){
        this(endpoint, socketFactory, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Only the host and port of the URI are used; a URI without an explicit port gives -1 from
     * getPort.
     */
    public EventClient(final URI endpoint, final SocketFactory socketFactory, final int timeout){
        this(
                 endpoint.getHost(),
                 endpoint.getPort(),
                 socketFactory,
                 timeout
        );
    }

    public EventClient(final InetSocketAddress socketAddress){
        this(socketAddress, SocketFactory.getDefault());
    }

    public EventClient(final InetSocketAddress socketAddress, final SocketFactory socketFactory){
        this(socketAddress, socketFactory, DEFAULT_TIMEOUT_MS);
    }

    /**
     * getHostName may perform a reverse lookup when the address was created from an IP address
     * only.
     */
    public EventClient(final InetSocketAddress socketAddress, final SocketFactory socketFactory, final int timeout){
        this(
                 socketAddress.getHostName(),
                 socketAddress.getPort(),
                 socketFactory,
                 timeout
        );
    }

    public boolean isClosed(){
        return closed;
    }

    protected Socket connect(){
        try {
            // Once the client is closed, connect fails this state check instead of reopening a
            // socket.
            Validator2.STATE_BOOLEAN_VALIDATOR.isFalse(this.isClosed());
            // thread-safe connecting to cetp-server via utilized SocketFactory
            if (socket == null) {
                synchronized(this){
                    if (socket == null) {
                        socket = this.createSocket(host, port);
                        socket.setSoTimeout(this.timeout);
                    }
                }
            }

            return socket;
        } catch (Throwable t) {
            // rethrow lets a checked IOException leave this method without being declared.
            throw rethrow(t);
        }
    }

    /**
     * Subclasses may override this to supply the socket another way; connect sets the timeout on
     * whatever socket is returned.
     */
    protected Socket createSocket(final String host, final int port) throws IOException {
        return this.socketFactory.createSocket(host, port);
    }

    public void send(final Event event){
        Validator2.STATE_BOOLEAN_VALIDATOR.isFalse(this.isClosed());
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(event);
        // internally utilized data representation needs to be created
        final byte[] data;
        try {
            // Encoding happens before any connection is made, so an event that cannot be
            // marshalled never opens a socket.
            data = EventCodec.toFrame(event);
        } catch (Exception e) {
            // marshalling errors may arrive undeclared from the xml binding
            if (e instanceof JAXBException) {
                // event could not be marshalled to xml - invalid object state
                throw new IllegalArgumentException(e);
            }
            throw e;
        }
        write(data);
    }

    /**
     * Synchronized on the client, so frames from concurrent send calls are written one after
     * another and never interleave on the stream.
     */
    protected synchronized void write(final byte[] data) {
        try {
            // ensure the connection to the server
            OutputStream os = this.connect().getOutputStream();
            os.write(data);
            // The client never reads a reply, so flushing pushes the frame out at once.
            os.flush();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The cast is erased at runtime, so the original Throwable, checked or not, is thrown as
        // it is; the RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) t;
    }

    @Override
    public void close(){
        // Calls after the first do nothing; if no socket was ever created, only the flag is set.
        if (!this.closed) {
            if (socket == null) {
                this.closed = true;
            } else {
                try {
                    this.socket.close();
                } catch (IOException e) { /* can be ignored safely (socket will be reset and prepared for gc only) */ }
                finally{
                    socket = null;
                    this.closed = true;
                }
            }
        }
    }

    public static final void sendToUri(final URI cetpServerEndpoint, final Event event){
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(cetpServerEndpoint);
        // Only cetp URIs are accepted, so a URI with another scheme fails before any connection is
        // made.
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(EventCodec.isCetpUri(cetpServerEndpoint));
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(event);
        // Each call opens a connection with the default factory and timeout, sends one frame and
        // closes it.
        try (final EventClient cetpSender = new EventClient(cetpServerEndpoint)) {
            cetpSender.send(event);
        }
    }

    public static final void sendToAddress(final InetSocketAddress cetpServerAddress, final Event event){
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(cetpServerAddress);
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(event);
        try (final EventClient cetpSender = new EventClient(cetpServerAddress)) {
            cetpSender.send(event);
        }
    }

}
