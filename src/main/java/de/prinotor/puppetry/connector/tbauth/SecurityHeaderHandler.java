/*
 * A JAX-WS SOAP handler that copies the inbound WS-Security header into the message context under
 * SECURITY_HEADER_KEY, and rewrites faults. When a fault's code belongs to the WS-Trust or TBAuth
 * namespace, the WS-Addressing Action header is replaced with a matching fault action. The
 * superclass's namespace cleanup and fault processing then run. The handler also declares the
 * Security header as one it understands.
 */
package de.prinotor.puppetry.connector.tbauth;

import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.MessageHeaders;
import com.sun.xml.ws.message.DOMHeader;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.puppetry.connector.soap.AbstractSoapHandler;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SOAP header handler which extracts the WSSecurity header from inbound SOAP messages.
 */
public class SecurityHeaderHandler extends AbstractSoapHandler {

    /**
     * Key for accessing the security header.
     */
    public static final String SECURITY_HEADER_KEY = "soap.header.security";

    private static final Logger LOG = LoggerFactory.getLogger(SecurityHeaderHandler.class);

    @Override
    public boolean processMessage(@NonNull SOAPMessageContext ctx) {
        // Only inbound messages store the header; when the direction property is missing, nothing
        // is stored. The method always returns true, so the handler chain continues.
        Boolean outbound = (Boolean) ctx.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        if (outbound != null && !outbound) {
            storeSecurityHeader(ctx);
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean processFault(@NonNull SOAPMessageContext ctx) {
        try {
            SOAPBody soapBody = ctx.getMessage().getSOAPBody();
            SOAPFault fault = soapBody.getFault();

            // The reference implementation's header list lets the Action header be edited in
            // place. A value of any other type leaves the Action unchanged.
            Object headerList = ctx.get("com.sun.xml.ws.api.message.HeaderList");
            if (headerList instanceof MessageHeaders) {
                if (soapBody.getFault() != null) {
                    Header header = ((MessageHeaders) headerList)
                            .get(new QName("http://www.w3.org/2005/08/addressing", "Action"), true);
                    if (header instanceof DOMHeader) {
                        Element headerActionElem = ((DOMHeader<Element>) header).getWrappedNode();
                        // For example, a fault code with local part InvalidRequest in the WS-Trust
                        // namespace turns the Action into the WS-Trust 200512Fault path ending in
                        // /InvalidRequest.
                        headerActionElem.setTextContent(
                                mapFaultAction(headerActionElem.getTextContent(), fault.getFaultCodeAsQName()));
                    }
                }
            }

            removeFaultNamespaces(ctx);
        } catch (SOAPException e) {
            // SAAJ errors are only logged, and fault processing still continues with the
            // superclass.
            LOG.error("Probleme bei der Erstellung eines Validation-SOAPFaults", e);
        }

        return super.processFault(ctx);
    }

    private void storeSecurityHeader(@NonNull SOAPMessageContext context) {
        try {
            SOAPHeader soapHeader = context.getMessage().getSOAPHeader();

            // Searches all descendants of the header, not only its direct children, and keeps the
            // first Security element found. If there is none, the key stays unset.
            NodeList elementsByTagNameNS = soapHeader.getElementsByTagNameNS(
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
            if (elementsByTagNameNS.getLength() > 0) {
                context.put(SECURITY_HEADER_KEY, elementsByTagNameNS.item(0));
            }
        } catch (SOAPException e) {
            // A failure is only logged, so the message is still processed without the stored
            // header.
            LOG.warn("Failed to extract security element from soap header", e);
        }
    }

    @NonNull
    @Override
    public Set<QName> getHeaders() {
        // Declaring Security here tells the runtime that this handler understands it, so a
        // Security header marked mustUnderstand is not rejected. A new set is built on each call.
        QName security = new QName(
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");

        HashSet<QName> ret = new HashSet<>();
        ret.add(security);

        return ret;
    }

    private String mapFaultAction(String oldAction, QName faultCode) {
        // Only the fault code's namespace decides the mapping, and the local part is appended to
        // the matching fault path. Any other namespace keeps the old action.
        switch (faultCode.getNamespaceURI()) {
        case "http://docs.oasis-open.org/ws-sx/ws-trust/200512":
            return "http://docs.oasis-open.org/ws-sx/ws-trust/200512Fault/" + faultCode.getLocalPart();
        case "http://ws.dranovia.de/conn/tbauth/201612":
            return "http://ws.dranovia.de/conn/tbauth/201612/fault/" + faultCode.getLocalPart();
        }

        return oldAction;
    }

    @Override
    public boolean handleFault(@NonNull MessageContext context) {
        // The casts rely on the handler running in a SOAP binding, where each context is a
        // SOAPMessageContext.
        return processFault((SOAPMessageContext) context);
    }

    @Override
    public boolean handleMessage(@NonNull MessageContext context) {
        return processMessage((SOAPMessageContext) context);
    }

}
