/*
 * Picks a sending strategy for the configured behaviour and provides the only strategy there is:
 * every behaviour, NORMAL and any other, maps to sendFrame. sendFrame chooses a plain or TLS
 * socket factory from the authentication mechanism. It then opens a client that sends the single
 * event and is closed again.
 */
package de.prinotor.puppetry.controller.errors;

import de.prinotor.dranovia.connector.events.EventDocument;
import de.prinotor.puppetry.domain.config.EventClientBehaviour;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;

import java.io.IOException;
import java.net.URI;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one CETP event to a client system's endpoint, in the way the configured event client
 * behaviour asks for.
 */
public interface EventClient {

    /**
     * Sends the event as one CETP frame. Without a CETP authentication mechanism the connection is
     * plain TCP, otherwise TLS through the given factory.
     */
    void send(EventDocument event, URI endpoint, AuthenticationMechanism authenticationMechanism,
            SSLSocketFactory sslSocketFactory, int timeout) throws IOException;

    static EventClient of(EventClientBehaviour behaviour) {
        // A null behaviour makes the switch throw NullPointerException.
        switch (behaviour) {
            case NORMAL:
            default:
                return EventClient::sendFrame;
        }
    }

    static void sendFrame(EventDocument event, URI endpoint, AuthenticationMechanism authenticationMechanism,
            SSLSocketFactory sslSocketFactory, int timeout) throws IOException {
        // Both a null mechanism and NONE select the platform's default plain socket factory.
        final SocketFactory factory = (authenticationMechanism == null
                || authenticationMechanism == AuthenticationMechanism.NONE) ? SocketFactory.getDefault() : sslSocketFactory;
        // Reached only with a TLS mechanism and a null sslSocketFactory; it fails before any
        // connection is made.
        if (factory == null) {
            throw new IOException("No TLS socket factory to send the event to " + endpoint);
        }
        // try-with-resources closes the client after the send, also when sending throws.
        try (de.prinotor.dranovia.events.client.EventClient client =
                new de.prinotor.dranovia.events.client.EventClient(endpoint, factory, timeout)) {
            client.send(event);
        }
    }
}
