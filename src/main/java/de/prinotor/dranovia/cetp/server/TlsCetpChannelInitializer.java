/*
 * Builds the same pipeline as CetpChannelInitializer with a server-side TLS handler in front, so
 * the later handlers decode decrypted bytes. Each channel gets its own SSLEngine from the shared
 * SSLContext. The engine runs in server mode, may require client certificates, and uses a protocol
 * list that a system property can replace.
 */
package de.prinotor.dranovia.cetp.server;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsCetpChannelInitializer extends CetpChannelInitializer {
    private static final Logger log = LoggerFactory.getLogger(TlsCetpChannelInitializer.class);

    private final SSLContext sslContext;
    private final boolean needClientAuth;

    public TlsCetpChannelInitializer(EventDispatcher handler, SSLContext sslContext, boolean needClientAuth) {
        super(handler);
        this.sslContext = sslContext;
        this.needClientAuth = needClientAuth;
    }

    @Override
    public void configurePipeline(SocketChannel channel) {
        log.trace("initChannel()...");

        // A new engine per channel is required, because an SSLEngine holds the handshake and
        // session state of a single connection.
        SSLEngine engine = sslContext.createSSLEngine();

        engine.setUseClientMode(false);
        engine.setNeedClientAuth(needClientAuth);
        engine.setEnabledProtocols(getTlsProtocols());

        // Added before super.configurePipeline so "tls" comes first; the name "tls" is what
        // TlsCetpServer.dispatch looks up.
        channel.pipeline()
                .addLast("tls", new SslHandler(engine));

        super.configurePipeline(channel);

        log.trace("initChannel()... Done[void]");
    }

    private String[] getTlsProtocols() {
        // -Doverride.tls.protocols=TLSv1.2,TLSv1.3 gives {"TLSv1.2","TLSv1.3"}; split does not
        // trim, so spaces after commas stay in the names. An unset or empty property keeps the
        // default, and names the engine does not support make setEnabledProtocols throw
        // IllegalArgumentException.
        String tlsOverride = System.getProperty("override.tls.protocols");
        String[] tlsProtocols = new String[]{"TLSv1.1", "TLSv1.2"};

        if(null != tlsOverride
                && tlsOverride.length() > 0) {
            tlsProtocols = tlsOverride.split(",");
        }

        return tlsProtocols;
    }

    @Override
    public void initChannel(SocketChannel channel) {
        configurePipeline(channel);
    }
}
