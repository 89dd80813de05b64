/*
 * Adapts the generic JAX-WS handler callbacks to two SOAP-typed hooks, onMessage and onFault,
 * which subclasses override. By default both hooks return true, so the handler chain continues. No
 * SOAP headers are claimed, and close does nothing.
 */
package de.prinotor.commons.soap.handler;

import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Basic Class for {@link javax.xml.ws.handler.soap.SOAPMessageContext} Handler
 */
public abstract class AbstractSoapHandler implements SOAPHandler {

    /**
     * An empty set tells the runtime that this handler understands no mustUnderstand header
     * blocks.
     */
    @Override
    public Set<QName> getHeaders() {
        return Collections.emptySet();
    }

    public boolean onMessage(SOAPMessageContext msgContext) {
        return true;
    }

    public boolean onFault(SOAPMessageContext msgContext) {
        return true;
    }

    /**
     * Do nothing
     */
    @Override
    public void close(MessageContext context) {
    }

    @Override
    public boolean handleFault(MessageContext context) {
        return onFault((SOAPMessageContext) context);
    }

    @Override
    public boolean handleMessage(MessageContext context) {
        return onMessage((SOAPMessageContext) context);
    }
}
