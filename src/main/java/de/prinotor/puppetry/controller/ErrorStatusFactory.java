/*
 * Builds the Status, Error and per-service FaultMessage objects that the connector's web services
 * return. Exceptions map to a ConError through resolveConError: a ConnectorException supplies its
 * own, and anything else becomes E4001_INTERNAL. buildError turns a ConError plus an optional
 * message into an Error with one trace. The placeholder rule decides whether the message replaces
 * the error text or goes into a trace detail. applyError merges a new error into an existing
 * Status, and normalizeStatus then derives the result string from whether an Error is present.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.commons.annotation.marker.UtilityType;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.conn.eventservice.wsdl.v7.FaultMessage;
import de.dranovia.ws.tel.error.v2.Error;
import de.dranovia.ws.tel.error.v2.ObjectFactory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityType
public enum ErrorStatusFactory {
    /**
     * No constants are declared; the enum serves only as a holder for static helpers.
     */
    ;
    
    /**
     * Shared JAXB factory used to create trace and detail elements in buildError.
     */
    public static final ObjectFactory objectFactory = new ObjectFactory();
    private static final Logger log = LoggerFactory.getLogger(ErrorStatusFactory.class);


    public static Status okStatus() {
        Status status = new Status();
        status.setResult("OK");
        return status;
    }

    /**
     * The error is built from the ConError's own text, so its trace never carries a detail.
     */
    public static Status warningStatus(ConError error) {
        Status status = new Status();
        status.setResult("Warning");
        status.setError(errorFromConError(error));
        return status;
    }

    /**
     * adds error to Status. if the Status already has an Error, the new traces are appended to it
     *
     * @param existingStatus the Status or null
     * @param newConError    error to be added. must never be null.
     * @return the normalized Status with an Error set
     */
    public static Status applyError(Status existingStatus, ConError newConError) {
        // A null status starts a fresh one, so the caller must use the returned Status rather than
        // rely on the argument being changed.
        Status status = existingStatus != null ? existingStatus : new Status();
        Error newError = ErrorStatusFactory.errorFromConError(newConError);
        if (status.getError() == null) {
            status.setError(newError);
        } else {
            // Only the new error's traces are kept; its message ID and timestamp are dropped in
            // favour of the existing Error's.
            addTraces(status.getError(), newError.getTrace());
        }
        return normalizeStatus(status);
    }

    /**
     * The parameter is an Error despite its name. A null trace list is replaced by an empty one
     * before appending.
     */
    private static void addTraces(Error status, List<Error.Trace> traces) {
        if (status.getTrace() == null) {
            status.setTrace(new ArrayList<>());
        }
        status.getTrace().addAll(traces);
    }

    /**
     * The result depends only on whether an Error is set: null status gives a fresh "OK", no Error
     * gives "OK", and an Error gives "Warning".
     */
    public static Status normalizeStatus(Status status) {
        if (status == null) {
            // ok
            status = okStatus();
        } else if (status.getError() == null) {
            // ok
            status.setResult("OK");
        } else {
            // error
            status.setResult("Warning");
        }
        return status;
    }

    public static Error toErrorElement(Exception ex) {
        ConError error = resolveConError(ex);
        // The exception message is offered to buildError, which decides between replacing a
        // placeholder text and adding a detail.
        return buildError(error, ex.getMessage());
    }

    /**
     * Gives the ConError text, not the exception message. For a non-ConnectorException this is the
     * E4001_INTERNAL text.
     */
    public static String errorTextOf(Exception e) {
        ConError error = resolveConError(e);
        return error.getErrorText();
    }

    public static ConError resolveConError(Throwable ex) {
        ConError error = ConError.E4001_INTERNAL;
        if (ex instanceof ConnectorException) {
            error = ((ConnectorException) ex).getError();
        }
        return error;
    }

    public static Error errorFromConError(ConError error) {
        return buildError(error, error.getErrorText());
    }

    /**
     * Each call creates a fresh message ID and event ID, so two errors built from the same
     * ConError never share IDs.
     */
    public static Error buildError(ConError error, String message) {
        Error status = new Error();
        status.setMessageID(UUID.randomUUID().toString());
        try {
            status.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        } catch (DatatypeConfigurationException ex) {
            // A failing DatatypeFactory leaves the timestamp null instead of aborting the error.
            log.debug("Could not set the timestamp in status error response", ex);
            status.setTimestamp(null);
        }

        Error.Trace trace = objectFactory.createErrorTrace();
        trace.setCode(BigInteger.valueOf(error.getCode()));
        trace.setCompType("Konnektor");
        // Any "{}" in the error text marks the message as a ready-made replacement. Example: text
        // "Card {} not found" with message "Card 3 not found" makes the trace text "Card 3 not
        // found" and adds no detail.
        boolean isPlaceholderMessage = error.getErrorText().contains("{}");
        trace.setErrorText((isPlaceholderMessage && message != null && !message.isEmpty()) ?
                message : error.getErrorText());
        trace.setErrorType(error.getErrorType());
        trace.setEventID(UUID.randomUUID().toString());
        trace.setInstance("Konnektor-Lokal");
        trace.setLogReference("Konnektor-Log");
        trace.setSeverity(error.getSeverity());
        // A detail is added only for a non-empty message that differs from a text without "{}".
        // Example: text "Internal error" with message "timeout" keeps "Internal error" and puts
        // "timeout" in a UTF-8 detail.
        if (message != null && !message.isEmpty() && !isPlaceholderMessage && !message.equals(
                error.getErrorText())) {
            Error.Trace.Detail detail = objectFactory.createErrorTraceDetail();
            detail.setEncoding("UTF-8");
            detail.setValue(message);
            trace.setDetail(detail);
        }
        status.getTrace().add(trace);
        return status;
    }



    /**
     * Builds the context from the Error class's package name and that class's loader, so only
     * types in that package are bound.
     */
    public static JAXBContext createJaxbContext() throws JAXBException {
        return JAXBContext
                .newInstance(
                        Error.class.getPackage().getName(),
                        Error.class.getClassLoader());
    }



    /**
     * The emitter is used only for its simple class name in the debug log, and null is logged as
     * "<null>". The fault text is the raw exception message, which may be null.
     */
    public static FaultMessage toFaultMessage(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        return new FaultMessage(msg, errElem);
    }

    /**
     * Repeats the toFaultMessage pattern for the card service fault type; the ones below do the
     * same for their own services.
     */
    public static de.dranovia.ws.conn.cardservice.wsdl.v8.FaultMessage cardServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.cardservice.wsdl.v8.FaultMessage fault = new de.dranovia.ws.conn.cardservice.wsdl.v8.FaultMessage(msg,
                errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.cardterminalservice.wsdl.v1.FaultMessage cardTerminalServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.cardterminalservice.wsdl.v1.FaultMessage fault = new de.dranovia.ws.conn.cardterminalservice.wsdl.v1.FaultMessage(
                msg, errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.certificateservice.wsdl.v6.FaultMessage certificateServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.certificateservice.wsdl.v6.FaultMessage fault = new de.dranovia.ws.conn.certificateservice.wsdl.v6.FaultMessage(
                msg,
                errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.vsds.vsdservice.v5.FaultMessage vsdServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.vsds.vsdservice.v5.FaultMessage fault = new de.dranovia.ws.conn.vsds.vsdservice.v5.FaultMessage(msg,
                errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.FaultMessage nfdServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        // Unlike most builders here, the fault text is the ConError text rather than the exception
        // message; dpeServiceFault and amtsServiceFault do the same.
        String msg = errorTextOf(ex);
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.FaultMessage fault = new de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.FaultMessage(
                msg, errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.FaultMessage dpeServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = errorTextOf(ex);
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.FaultMessage fault = new de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.FaultMessage(
                msg, errElem);
        return fault;
    }
    
    public static de.dranovia.ws.conn.vsds.kvkservice.v4.FaultMessage kvkServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.vsds.kvkservice.v4.FaultMessage fault = new de.dranovia.ws.conn.vsds.kvkservice.v4.FaultMessage(msg,
                errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.encryptionservice.wsdl.v6.FaultMessage encryptionServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.encryptionservice.wsdl.v6.FaultMessage fault = new de.dranovia.ws.conn.encryptionservice.wsdl.v6.FaultMessage(
                msg,
                errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.signatureservice.wsdl.v7.FaultMessage signatureServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.signatureservice.wsdl.v7.FaultMessage fault = new de.dranovia.ws.conn.signatureservice.wsdl.v7.FaultMessage(
                msg,
                errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.authsignatureservice.wsdl.v7.FaultMessage authSignatureServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        String msg = ex.getMessage();
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.authsignatureservice.wsdl.v7.FaultMessage fault = new de.dranovia.ws.conn.authsignatureservice.wsdl.v7.FaultMessage(
                msg,
                errElem);
        return fault;
    }

    public static de.dranovia.ws.conn.amts.amtsservice.v1.FaultMessage amtsServiceFault(Object emitter, Exception ex) {
        log.debug("Error calling {}", emitter != null ? emitter.getClass().getSimpleName() : "<null>", ex);
        // For a non-ConnectorException this fault text becomes the E4001_INTERNAL text, even when
        // the exception has a message.
        String msg = errorTextOf(ex);
        Error errElem = toErrorElement(ex);
        de.dranovia.ws.conn.amts.amtsservice.v1.FaultMessage fault = new de.dranovia.ws.conn.amts.amtsservice.v1.FaultMessage(msg,
                errElem);
        return fault;
    }
}
