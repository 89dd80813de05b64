/*
 * Runs a Netty TCP server on one address, decodes CETP frames and hands each received Event to
 * every registered EventReceiver. checkedRun blocks its thread: it binds, marks the server
 * started, starts the ServerLifecycle hooks, waits until the server channel closes, and then
 * always calls close, which shuts down both event loop groups and stops the hooks. Pipeline
 * handlers call back into dispatch. Subclasses change the transport through
 * createChannelInitializer and the delivery through dispatch, using dispatchUnsecure or
 * dispatchSecure for the fan-out.
 */
package de.prinotor.dranovia.cetp.server;

import de.prinotor.commons.base.function.CheckedRunnable;
import de.prinotor.dranovia.events.server.EventReceiver;
import de.dranovia.ws.conn.eventservice.v7.Event;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CetpServer implements CheckedRunnable, EventDispatcher, Closeable {
    private static final Logger log =  LoggerFactory.getLogger(CetpServer.class);

    /**
     * Both timeouts are applied in checkedRun as options on the server channel.
     */
    private static final  int CONNECT_TIMEOUT_MS = 1000;
    private static final  int SO_TIMEOUT_MS = 500;

    private final  InetSocketAddress address;
    /**
     * Volatile so that close, when called from a thread other than the one in checkedRun, sees the
     * groups and the future written there.
     */
    private volatile EventLoopGroup bossGroup;
    private volatile EventLoopGroup workerGroup;
    private volatile ChannelFuture serverChannelFuture;
    private final boolean stopped;
    private volatile boolean started;

    private final List<EventReceiver> listeners;
    private final List<ServerLifecycle> lifecycles;


    public CetpServer(InetSocketAddress address){
        this.address = address;
        // When a SecurityManager is installed and denies accepting connections on this host and
        // port, the constructor throws SecurityException.
        SecurityManager sm = System.getSecurityManager();

        if (sm != null) {
            sm.checkAccept(this.address.getHostName(), this.address.getPort());
        }

        this.listeners = new ArrayList<>();
        this.lifecycles = new ArrayList<>();
        this.stopped = false;
        this.started = false;
    }

    @Override
    public void checkedRun() {
        try {
            this.bossGroup = new NioEventLoopGroup();
            this.workerGroup = new NioEventLoopGroup();
            ServerBootstrap bootstrap = new ServerBootstrap();
            // The boss group accepts connections and the worker group serves their I/O.
            // createChannelInitializer is called once, so one initializer instance sets up every
            // accepted channel.
            bootstrap.group(this.bossGroup, this.workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(createChannelInitializer());

            // These go through option, not childOption, so they apply to the listening channel and
            // not to accepted connections.
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CetpServer.CONNECT_TIMEOUT_MS);
            bootstrap.option(ChannelOption.SO_TIMEOUT, CetpServer.SO_TIMEOUT_MS);

            // Start the server.
            this.serverChannelFuture = bootstrap.bind(this.address.getAddress(), this.address.getPort()).sync();
            log.debug("Started CETP server, listening on {}:{}",this.address.getAddress(), this.address.getPort());

            // started is set and lifecycles are started only after a successful bind.
            started=true;
            startLifecycles();

            // The thread blocks here until the server channel is closed, for example by close from
            // another thread; the listener only logs.
            this.serverChannelFuture.channel().closeFuture().addListener((channelFuture) -> log.debug("CETPServer: Server socket has been closed."))
            .sync();
            // Wait until the server socket is closed.

        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and finally still runs close.
            Thread.currentThread().interrupt();
            log.trace(e.getMessage(),e);
        } finally {
            close();
        }
    }

    protected CetpChannelInitializer createChannelInitializer() {
        return new CetpChannelInitializer(this);
    }

    public void close() {
            log.debug("close()...");
        try {
            // Closing the listening channel first stops new connections before the groups are shut
            // down; the null checks let close run before checkedRun or a second time.
            if (this.serverChannelFuture != null && this.serverChannelFuture.channel() != null && this.serverChannelFuture.channel().isOpen()) {
                this.serverChannelFuture.channel().close();
                this.serverChannelFuture.sync();
            }
            if (this.workerGroup != null) {
                log.debug("shutdown [workerGroup], waiting 5s...");
                // await waits at most 5 seconds, and close goes on whether or not the group has
                // finished.
                this.workerGroup.shutdownGracefully().await(5L, TimeUnit.SECONDS);
            }
            if (this.bossGroup != null) {
                log.debug("shutdown [bossGroup], waiting 5s...");
                this.bossGroup.shutdownGracefully().await(5L, TimeUnit.SECONDS);
            }
        }catch (InterruptedException e) {
            log.debug("Thread [{}] has been interrupted.", Thread.currentThread().getName());
            Thread.currentThread().interrupt();
        } finally {
            // In finally so the hooks are stopped even after an interrupt, and even when bind
            // failed and they were never started.
            stopLifecycles();
            log.debug("close()... DONE");
        }
    }

    private void startLifecycles() {
        // Hooks run in list order on the calling thread; an exception from one skips the rest.
        lifecycles.stream()
                .forEach(ServerLifecycle::start);
    }

    private void stopLifecycles() {
        lifecycles.stream()
                .forEach(ServerLifecycle::stop);
    }

    @Override
    public boolean addListener(EventReceiver listener) {
        // The list accepts duplicates, so a listener added twice gets each event twice;
        // removeListener drops one occurrence.
        return this.listeners.add(listener);
    }

    @Override
    public boolean removeListener(EventReceiver listener) {
        return this.listeners.remove(listener);
    }

    /**
     * A plain TCP connection has no peer certificates, so every event goes to dispatchUnsecure;
     * ctx is unused here, but TlsCetpServer reads the TLS handler from it.
     */
    @Override
    public void dispatch(ChannelHandlerContext ctx, Event event) {
        log.debug("Receiving a new event via unsecure connection (TCP).");
        dispatchUnsecure(event);
    }

    protected void dispatchUnsecure(Event event) {
        // parallelStream calls listeners concurrently in no fixed order. forEach returns after all
        // have run, and a listener's exception reaches the caller, where CetpHandler logs it.
        this.listeners
                .parallelStream()
                .forEach(l -> l.receiveEventEvent(event));
    }

    protected void dispatchSecure(Event event, Certificate[] certificates) {
        // Same fan-out as dispatchUnsecure, but each listener also gets the peer's certificate
        // chain.
        this.listeners
                .parallelStream()
                .forEach(l -> l.receiveCertified(event, certificates));
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isRunning() {
        return started && !stopped;
    }

    public void addLifecycle(ServerLifecycle lifeCycle) {
        // Hooks added after the bind are never started, since startLifecycles runs once in
        // checkedRun.
        this.lifecycles.add(lifeCycle);
    }

    public void removeLifecycle(ServerLifecycle lifeCycle) {
        this.lifecycles.remove(lifeCycle);
    }
}
