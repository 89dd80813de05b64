/*
 * Delegates each request to the wrapped handler and then, whether that returns or throws, clears
 * the thread's current CallContext and its registered client sessions.
 */
package de.prinotor.puppetry.connector.handler;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ClientSessions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * The outermost handler of the connector: it hands each request on and afterwards ends the
 * request's call context and client session, so a pooled thread starts its next request without
 * them.
 */
public class WrapperHandler extends HandlerWrapper {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            super.handle(target, baseRequest, request, response);
        } finally {
            CallContext.release();
            ClientSessions.unregisterAll();
        }
    }
}
