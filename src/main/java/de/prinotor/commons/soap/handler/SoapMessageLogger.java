/*
 * Captures every SOAP message and fault passing through a JAX-WS handler chain into a
 * caller-supplied list of MessageRecord entries, and logs them. For each call, onMessage or
 * onFault reads the direction flag, serializes the message with SoapMessages and appends a record.
 * It then writes a debug line with the message text and a trace line with the HTTP details for
 * that direction. The list is shared with whoever passed it in, so it grows by one entry per
 * handled message or fault and is never cleared here.
 */
package de.prinotor.commons.soap.handler;

import de.prinotor.commons.xml.SoapMessages;
import de.prinotor.commons.validate.Validator2;

import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoapMessageLogger extends AbstractSoapHandler {

    private final static Logger LOG = LoggerFactory.getLogger(SoapMessageLogger.class);

    /**
     * Filled in handling order; the constructor rejects a null list through the validator.
     */
    private final List<MessageRecord> records;

    public SoapMessageLogger(List<MessageRecord> records) {
        this.records = Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(records);
    }

    @Override
    public boolean onMessage(SOAPMessageContext msgContext) {

        SOAPMessage msg = msgContext.getMessage();

        // This value is unboxed below, so the runtime must set the property. True means a message
        // leaving this side, which the record stores as inbound false.
        Boolean msgIsOutbound = (Boolean) msgContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        final String soapMessage = SoapMessages.asString(msg);

        // Outbound messages take the request headers and inbound ones take the response headers,
        // matching the direction that carries them.
        final Map<String, List<String>> headers;
        if (msgIsOutbound) {
            headers = (Map<String, List<String>>) msgContext.get(MessageContext.HTTP_REQUEST_HEADERS);
        } else {
            headers = (Map<String, List<String>>) msgContext.get(MessageContext.HTTP_RESPONSE_HEADERS);
        }

        MessageRecord record = new MessageRecord(soapMessage, !msgIsOutbound, headers);
        // Read from the context whatever the direction; it may be null, which an Integer field
        // allows.
        record.setResponseCode((Integer) msgContext.get(MessageContext.HTTP_RESPONSE_CODE));
        records.add(record);

        if (msgIsOutbound) {
            LOG.debug("Es gibt eine ausgehende SOAP-Nachricht:\n{}", SoapMessages.asString(msg));
            logOutbound(msgContext);
        } else {
            LOG.debug("Es gibt eine eingehende SOAP-Nachricht:\n{}", SoapMessages.asString(msg));
            logInbound(msgContext);
        }
        return true;
    }

    @Override
    public boolean onFault(SOAPMessageContext msgContext) {

        SOAPMessage msg = msgContext.getMessage();

        Boolean msgIsOutbound = (Boolean) msgContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        final String soapMessage = SoapMessages.asString(msg);

        // Fault records carry no headers and no response code.
        records.add(new MessageRecord(soapMessage, !msgIsOutbound));

        if (msgIsOutbound) {
            LOG.debug("Es gibt eine ausgehenden SOAP-Fault:\n{}", SoapMessages.asString(msg));
            logOutbound(msgContext);
        } else {
            LOG.debug("Es gibt eine eingehenden SOAP-Fault:\n{}", SoapMessages.asString(msg));
            logInbound(msgContext);
        }
        return true;
    }

    /**
     * Both values are read fresh from the context and may be null, as the log text itself notes.
     */
    private static final void logOutbound(MessageContext msgContext) {

        String httpRequestMethod = (String) msgContext.get(MessageContext.HTTP_REQUEST_METHOD);

        Map requestHTTPHeaders = (Map) msgContext.get(MessageContext.HTTP_REQUEST_HEADERS);

        LOG.trace("Die zur ausgehenden Nachricht zugehörigen HTTP-Angaben lauten (Hinweis: wenn 'null', dann liegt vermutlich eine SOAP-Nachricht vor, die noch nicht in einen HTTP-Request eingepackt wurde):\n{}: {}\n{}: {}",
                "HTTP-Request-Methode", httpRequestMethod, "HTTP-Request-Headers", requestHTTPHeaders);
    }

    private static final void logInbound(MessageContext msgContext) {

        Integer httpResponseCode = (Integer) msgContext.get(MessageContext.HTTP_RESPONSE_CODE);

        Map responseHTTPHeaders = (Map) msgContext.get(MessageContext.HTTP_RESPONSE_HEADERS);

        LOG.trace("Die zur eingehenden SOAP-Nachricht zugehörigen HTTP-Angaben lauten:\n{}: {}\n{}: {}",
                "HTTP-Response-Code", httpResponseCode, "HTTP-Response-Headers", responseHTTPHeaders);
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
