/*
 * Accepts CETP connections on one address and delivers each decoded event to the registered
 * receivers. checkedRun binds the server socket, then loops on accept with a short timeout so that
 * it notices close, and starts a new thread running handleConnection for each accepted socket. The
 * handler reads header, length and body, decodes the body with EventCodec.fromBytes, and notifies
 * the receivers with or without the peer's certificate chain, depending on the connection type.
 * close sets the stopped flag, which ends the accept loop, and closes the server socket.
 */
package de.prinotor.dranovia.events.server;

import de.prinotor.commons.base.function.CheckedRunnable;
import de.prinotor.commons.base.function.Runnables;
import de.prinotor.commons.base.io.InputStreams;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.dranovia.connector.events.EventDocument;
import de.prinotor.dranovia.events.CetpConstants;
import de.prinotor.dranovia.events.EventCodec;
import de.dranovia.ws.conn.eventservice.v7.Event;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.xml.bind.JAXBException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server receiving CETP events and passing them to the registered receivers.
 */
public class EventServer implements CheckedRunnable, Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(EventServer.class);

    /**
     * Passed to InputStreams.readFully for every header, length and body read.
     */
    private static final int MAX_READ_ATTEMPTS   = 3;
    private static final int ACCEPT_TIMEOUT_MS   = 1000;
    private static final int HANDLER_TIMEOUT_MS  = 1000;
    /**
     * Caps the initial buffer sizes, so a large declared length does not allocate its full size
     * before any body bytes arrive.
     */
    private static final int BODY_CHUNK_SIZE     = 8192;

    private final InetSocketAddress address;

    private volatile boolean stopped;
    private volatile boolean started;

    private final List<EventReceiver> listeners;
    private volatile ServerSocket serverSocket;

    public boolean addListener(EventReceiver eventReceiver){
        return this.listeners.add(eventReceiver);
    }

    public boolean removeListener(EventReceiver eventReceiver){
        return this.listeners.remove(eventReceiver);
    }

    private void notifyListeners(final Event event){
        // Receivers run in parallel with no order among them, and this call returns only after all
        // of them have finished.
        this.listeners.parallelStream().forEach(receiver -> receiver.receiveEventEvent(event));
    }

    private void notifySecureListeners(final Event event, final Certificate[] cert){
        // This path calls receiveCertified, whose default forwards to receiveEventEvent without
        // the chain.
        this.listeners.parallelStream().forEach(receiver -> receiver.receiveCertified(event, cert));
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public boolean isRunning(){
        // True only from the first pass through the accept loop until close.
        return this.started && !this.isStopped();
    }

    /**
     * A URI without an explicit port gives -1 here, which InetSocketAddress rejects with
     * IllegalArgumentException.
     */
    public EventServer(final URI cetpServerEndpoint){
        this(
                new InetSocketAddress(
                     cetpServerEndpoint.getHost(),
                     cetpServerEndpoint.getPort()
                )
        );
    }

    public EventServer(final InetSocketAddress cetpServerAddress){
        this.address = cetpServerAddress;
        // if utilized, security-manager needs permission to accept connections
        final SecurityManager securityManager = System.getSecurityManager();
        if(securityManager != null){
            try{
                // A denied accept permission is reported as IllegalArgumentException at
                // construction time, before any socket exists.
                securityManager.checkAccept(this.address.getHostName(), this.address.getPort());
            }catch(SecurityException se){
                throw new IllegalArgumentException(se);
            }
        }
        // create internal state
        this.listeners = new ArrayList<>();
        this.stopped = false;
        this.started = false;
    }

    @Override
    public void checkedRun() {
        try {
            // Fails if a server socket is already set, so an instance that is still running cannot
            // be started a second time.
            Validator2.STATE_BOOLEAN_VALIDATOR.isTrue(this.serverSocket == null);
            final ServerSocket server = createServerSocket(this.address);
            this.serverSocket = server;
            // The accept timeout makes accept return regularly, so the stopped flag is checked
            // again at least once a second after close.
            server.setSoTimeout(ACCEPT_TIMEOUT_MS);
            while(!this.isStopped()){
                final Socket socket;
                try{
                    this.started = true; // sets server status to started
                    socket = server.accept();
                } catch(IOException received){
                    // socket.accepts might have a timeout, which
                    // results in a SocketTimeoutException, which can be ignored silently
                    continue;
                } catch(SecurityException se){
                    // server might need permission to accept connections
                    throw se;
                }
                try{
                    // Handler reads time out after HANDLER_TIMEOUT_MS; if the timeout cannot be
                    // set, the connection is closed and skipped.
                    socket.setSoTimeout(HANDLER_TIMEOUT_MS);
                }catch(SocketException se){
                    try{
                        socket.close();
                    }catch(IOException ioEx){ /* can't handle this anyway */ }
                    continue;
                }
                // One thread per connection: the accept loop does not wait for the handler, and an
                // exception thrown in the handler ends only that thread.
                final Thread handleConn = new Thread(
                        Runnables.of( () -> this.handleConnection(socket, this) )
                );
                handleConn.start();
            }
            this.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    protected ServerSocket createServerSocket(final InetSocketAddress address) throws IOException {
        // Subclasses may override this to return another kind of server socket; if it accepts
        // SSLSocket instances, handleConnection takes the certificate branch.
        final ServerSocket serverSocket = new ServerSocket();
        serverSocket.bind(address);
        return serverSocket;
    }

    private static final void handleConnection(final Socket socket, final EventServer eventServer){
        try{
            final InputStream is = socket.getInputStream();
            // 1. only the fixed-size header is read first, it is checked as strictly as possible.
            final byte[] header = new byte[CetpConstants.HEADER_LENGTH];
            // Fewer header bytes than expected within the allowed read attempts ends the
            // connection with a protocol error.
            if(InputStreams.readFully(is, header, MAX_READ_ATTEMPTS) < header.length)
                // all incoming bytes, which weren't part of header, will be skipped!
                throw new CetpProtocolException("Not enough data (header)!");
            // 1.5 an invalid cetp-header discards the event-data
            if(!Arrays.equals(CetpConstants.HEADER, header))
                throw new CetpProtocolException(
                        String.format(
                                "Received invalid CETP-Header tag: %s",
                                Arrays.toString(header)
                        )
                );
            // 2. the length is read next, then the body of that length.
            final byte[] length = new byte[4];
            if(InputStreams.readFully(is, length, MAX_READ_ATTEMPTS) < length.length)
                throw new CetpProtocolException("Not enough data (length)!");
            final int bodyLength = EventCodec.readLength(length);
            // readLength decodes a signed int, so a length field with its top bit set comes out
            // negative and is rejected here; zero passes and yields an empty body.
            if(bodyLength < 0)
                throw new CetpProtocolException(
                        String.format(
                                "Received invalid CETP-Length value: %d",
                                bodyLength
                        )
                );
            // readBody returns null when the stream ends before the declared length has been read.
            final byte[] body = readBody(is, bodyLength);
            if(body == null)
                throw new CetpProtocolException("Not enough data (cetp)!");
            // 2.5 an invalid cetp-body discards the event-data
            final EventDocument ed;
            try {
                ed = EventCodec.fromBytes(body);
            } catch (FactoryConfigurationError | JAXBException | XMLStreamException e) {
                throw new CetpProtocolException(
                        String.format(
                                "Received invalid CETP-Body value: %s",
                                new String(body, CetpConstants.CHARSET)
                        ),
                        e
                );
            }
            // 3. the event is passed to the receivers together with the peer's certificate chain,
            //    if it was received via TLS from a peer authenticated by a client certificate
            if(socket instanceof SSLSocket){
                // A. verified peer: the certificate chain is passed along
                final SSLSocket sslSocket = (SSLSocket) socket;
                try {
                    // getPeerCertificates throws SSLPeerUnverifiedException when the peer has not
                    // been authenticated, which selects branch B.
                    final Certificate[] peerCertificateChain = sslSocket.getSession().getPeerCertificates();
                    LOG.debug("Receiving a new event via secure connection from verified peer (TLS/SSL with cert-based auth).");
                    eventServer.notifySecureListeners(ed, peerCertificateChain);
                } catch (SSLPeerUnverifiedException e) {
                    // B. unverified peer: the event is passed without certificates
                    LOG.debug("Receiving a new event via secure connection from unverified peer (TLS/SSL without cert-based auth).");
                    eventServer.notifyListeners(ed);
                }
            }else{
                // C. plain TCP connection: the event is passed without certificates
                LOG.debug("Receiving a new event via unsecure connection (TCP).");
                eventServer.notifyListeners(ed);
            }
        }catch(CetpProtocolException pe){
            throw rethrow(pe);
        }catch(IOException ioe){
            throw rethrow(ioe);
        } finally{
            // the only cleanup is closing the socket
            try {
                // The socket is closed on every path, after all receivers have returned or after a
                // failure.
                socket.close();
            } catch (IOException e) { /* just GC it */ }
        }
    }

    private static byte[] readBody(final InputStream is, final int length) throws IOException {
        // Example: a length of 20000 is read in parts of 8192, 8192 and 3616 bytes, while a length
        // of 0 skips the loop and returns an empty array.
        final ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, BODY_CHUNK_SIZE));
        final byte[] chunk = new byte[Math.min(length, BODY_CHUNK_SIZE)];
        int remaining = length;
        while (remaining > 0) {
            // Full parts reuse the shared chunk, because body.write copies its contents; only a
            // final short part gets its own array.
            final byte[] part = remaining < chunk.length ? new byte[remaining] : chunk;
            if (InputStreams.readFully(is, part, MAX_READ_ATTEMPTS) < part.length)
                return null;
            body.write(part, 0, part.length);
            remaining -= part.length;
        }
        return body.toByteArray();
    }

    @Override
    public void close(){
        // Only the first call has any effect; stopped is set even when closing the server socket
        // fails, in which case the error is logged.
        if(!this.isStopped()){
            if(this.serverSocket != null){
                try {
                    this.serverSocket.close();
                } catch (IOException e) {
                    LOG.error("Unable to close ServerSocket. Reason: {}", e.getMessage(), e);
                }
                this.serverSocket = null;
            }
            this.stopped = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

}
