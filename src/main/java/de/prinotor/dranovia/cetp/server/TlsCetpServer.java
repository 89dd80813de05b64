/*
 * Serves CETP over TLS by supplying TlsCetpChannelInitializer and by choosing how each event is
 * delivered. When client authentication is required, dispatch reads the peer's certificate chain
 * from the channel's TLS session and passes it along with the event. Otherwise events reach
 * listeners the same way as over plain TCP. The two-argument constructor leaves client
 * authentication off.
 */
package de.prinotor.dranovia.cetp.server;

import de.dranovia.ws.conn.eventservice.v7.Event;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsCetpServer extends CetpServer {
    private static final Logger log = LoggerFactory.getLogger(TlsCetpServer.class);

    private final SSLContext sslContext;
    private final boolean needClientAuth;

    public TlsCetpServer(InetSocketAddress address, SSLContext context) {
        this(address,context,false);
    }

    public TlsCetpServer(InetSocketAddress address, SSLContext sslContext, boolean needClientAuth) {
        super(address);
        this.sslContext = sslContext;
        this.needClientAuth = needClientAuth;
    }

    @Override
    protected CetpChannelInitializer createChannelInitializer() {
        return new TlsCetpChannelInitializer(this, sslContext, needClientAuth);
    }


    @Override
    public void dispatch(ChannelHandlerContext ctx, Event event) {
        // The lookup uses the handler name set by TlsCetpChannelInitializer; if no such handler is
        // found, the event is logged as an error and dropped.
        SslHandler sslHandler = (SslHandler) ctx.channel().pipeline().get("tls");
        if(sslHandler != null) {
            if(needClientAuth) {
                try {
                    // Client authentication was required during the handshake, so a verified chain
                    // is expected. If the peer is unverified, getPeerCertificates throws, and the
                    // event is logged and not delivered.
                    Certificate[] certs = sslHandler.engine().getSession().getPeerCertificates();
                    if(log.isTraceEnabled())
                        log.trace("{}", Arrays.toString(certs));
                    log.debug("Dispatching a new event via secure connection (TLS) with client authentication.");
                    dispatchSecure(event, certs);
                } catch (SSLPeerUnverifiedException e) {
                    log.error(e.getMessage(),e);
                }
            } else {
                // Without client authentication no certificates are requested, so even TLS events
                // take the unsecure path.
                log.debug("Dispatching a new event via secure connection (TLS) without client authentication.");
                dispatchUnsecure(event);
            }
        } else {
            log.error("Unable to dispatch event via secure connection (TLS). No TLS handler available.");
        }
    }
}
