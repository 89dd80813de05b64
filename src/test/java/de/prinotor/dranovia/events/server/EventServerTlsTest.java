/*
 * Runs an EventServer whose server socket is replaced by a TLS socket that demands a client
 * certificate. EventClient sends one event with a client context built from
 * createTruststore("Primaersystem"), and the test checks that the listener receives it through
 * receiveCertified with that peer's chain. context builds both sides from PKCS#12 bytes, with a
 * trust manager whose checks are empty, so the handshake accepts the generated certificates on
 * either side. A CompletableFuture carries the chain from the server thread to the test thread; an
 * arrival through receiveEventEvent completes it with an error.
 */
package de.prinotor.dranovia.events.server;

import static org.assertj.core.api.Assertions.assertThat;

import de.prinotor.dranovia.events.CetpTest;
import de.dranovia.ws.conn.eventservice.v7.Event;
import de.prinotor.dranovia.events.client.EventClient;
import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * An event received over TLS from a peer that authenticated with its certificate reaches the
 * receivers together with the peer's certificate chain.
 */
class EventServerTlsTest {

    @Test
    void eventOfACertifiedPeerArrivesWithItsCertificate() throws Exception {
        SSLContext server = context(KeyStoreUtils.generateKeystore("127.0.0.1"));
        SSLContext client = context(KeyStoreUtils.createTruststore("Primaersystem"));
        int port;
        // The socket only picks a free port and is closed again, so EventServer can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CompletableFuture<Certificate[]> received = new CompletableFuture<>();
        try (EventServer eventServer = new EventServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            protected ServerSocket createServerSocket(InetSocketAddress address) throws java.io.IOException {
                SSLServerSocket socket = (SSLServerSocket) server.getServerSocketFactory().createServerSocket();
                // Client authentication is required, so the handshake fails without a client
                // certificate, and a peer chain always exists when an event gets through.
                socket.setNeedClientAuth(true);
                // The socket is created unbound and then bound to the address EventServer passes
                // in.
                socket.bind(address);
                return socket;
            }
        }) {
            eventServer.addListener(new EventReceiver() {
                @Override
                public void receiveEventEvent(Event event) {
                    received.completeExceptionally(new AssertionError("received without certificates"));
                }

                @Override
                public void receiveCertified(Event event, Certificate[] peerCertificateChain) {
                    received.complete(peerCertificateChain);
                }
            });
            // checkedRun runs on its own named thread; the try-with-resources close ends the
            // server, which is not joined.
            new Thread(eventServer::checkedRun, "CETP TLS receiver").start();
            CetpTest.awaitRunning(eventServer::isRunning);
            Event event = new Event();
            event.setTopic("CARD/INSERTED");
            // Closing the sender after the one send ends that connection.
            try (EventClient sender = new EventClient("127.0.0.1", port, client.getSocketFactory(), 5000)) {
                sender.send(event);
            }
            // Waits at most 10 seconds, then throws TimeoutException; an AssertionError from
            // receiveEventEvent comes out wrapped in ExecutionException.
            Certificate[] chain = received.get(10, TimeUnit.SECONDS);
            // getName returns the RFC 2253 form, so the expected string is exactly
            // "CN=Primaersystem".
            assertThat(((X509Certificate) chain[0]).getSubjectX500Principal().getName()).isEqualTo("CN=Primaersystem");
        }
    }

    private static SSLContext context(byte[] pkcs12) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // STORE_PASS opens the store and also serves as the key password in keys.init below.
        store.load(new ByteArrayInputStream(pkcs12), AuthenticationData.STORE_PASS);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, AuthenticationData.STORE_PASS);
        // Both check methods are empty, so every chain is accepted in either direction;
        // getAcceptedIssuers lists no issuers.
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Both sides use the same TLSv1.2 context type.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys.getKeyManagers(), new TrustManager[] { trustAll }, null);
        return context;
    }
}
