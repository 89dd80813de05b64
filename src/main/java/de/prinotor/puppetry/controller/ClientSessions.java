/*
 * Keeps, per thread, the list of clients the current request authenticated as. register replaces
 * it, getAuthenticatedClients reads it, and unregisterAll clears it; null means nothing is
 * registered on this thread.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.puppetry.domain.runtime.RuntimeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The clients that the current request authenticated as, by basic authentication or client
 * certificate. Requests are handled on their own threads, so the clients are kept per thread; the
 * outermost connector handler unregisters them when the request is done.
 */
public final class ClientSessions {

    private static final ThreadLocal<List<RuntimeClient>> AUTHENTICATED = new ThreadLocal<>();

    private ClientSessions() {
    }

    /**
     * @return the authenticated clients of the current request, or null when the request was not
     *         authenticated (the connector then accepts every client)
     */
    public static List<RuntimeClient> getAuthenticatedClients() {
        return AUTHENTICATED.get();
    }

    public static void register(List<RuntimeClient> clients) {
        // The list is stored as a copy, so later changes to the caller's list do not change the
        // registration.
        AUTHENTICATED.set(new ArrayList<>(clients));
    }

    public static void unregisterAll() {
        AUTHENTICATED.remove();
    }
}
