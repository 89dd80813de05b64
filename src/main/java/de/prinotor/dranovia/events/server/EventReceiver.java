/*
 * Callback for received events: only receiveEventEvent must be implemented, and both
 * certificate-aware defaults fall back to it without the certificate chain.
 */
package de.prinotor.dranovia.events.server;

import de.dranovia.ws.conn.eventservice.v7.Event;

import java.security.cert.Certificate;

import javax.security.cert.X509Certificate;

@FunctionalInterface
public interface EventReceiver {

    void receiveEventEvent(Event event);

    default void receiveSecure(Event event, X509Certificate[] peerCertificateChain){
        this.receiveEventEvent(event);
    }

    default void receiveCertified(Event event, Certificate[] peerCertificateChain){
        this.receiveEventEvent(event);
    }

}
