/*
 * Holds the record of one connector call from creation to outcome and makes it reachable anywhere
 * on the same thread through a ThreadLocal. Request-type contexts register themselves as current
 * in the constructor. Later code on that thread fetches them with current() to add the SOAP texts
 * and the return value, and succeeded or failed stamps the end. Ids come from one static counter
 * that the live log also uses for its other entries.
 */
package de.prinotor.puppetry.controller;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.livelog.LogEntryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One call of a connector service as the live log and the test case validators see it: method,
 * caller context, card handles, parameters, the SOAP request and response, and the outcome.
 * <p>
 * A new context becomes the current one of the creating thread, so the SOAP handler that runs on
 * that thread after the service method stores the request and response in it. The outermost
 * connector handler ends the current context when the HTTP request is done.
 */
public class CallContext {

    /**
     * The outcome of a call; null while it is still being processed.
     */
    public enum Result {
        SUCCEEDED,
        FAILED
    }

    /**
     * This counter is shared by every context and by nextId, so ids are unique across calls and
     * live-log messages and grow in creation order.
     */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();

    /**
     * Holds one context per thread; release must run when the request ends, or a pooled thread
     * keeps the old context.
     */
    private static final ThreadLocal<CallContext> CURRENT = new ThreadLocal<>();

    private final long id = ID_SEQUENCE.incrementAndGet();
    private final String requestId = UUID.randomUUID().toString();
    private final LogEntryType type;
    private final ConMethod method;
    private final ContextType context;
    private final List<String> cardHandles;
    private final Object[] parameters;

    /**
     * Set at creation and reset by begin when work starts later, possibly on another thread.
     */
    private Date start = new Date();
    private Date end;
    /**
     * These fields are volatile so that values written on the call's thread are seen by threads
     * reading the live log.
     */
    private volatile String request;
    private volatile String response;
    private volatile Result result;
    private volatile Throwable error;
    private volatile Object returnValue;

    public CallContext(ConMethod method, ContextType context, Optional<String> ctId, Optional<String> cardHandle,
            Object... parameters) {
        // An empty Optional gives an empty handle list, and a present one gives a list holding
        // exactly that handle.
        this(LogEntryType.CALL_REQUEST, method, context,
                cardHandle.map(Collections::singletonList).orElse(Collections.emptyList()), parameters);
    }

    public CallContext(ConMethod method, ContextType context, List<String> cardHandles, Object... parameters) {
        this(LogEntryType.CALL_REQUEST, method, context, cardHandles, parameters);
    }

    public CallContext(ConMethod method, ContextType context, Object... parameters) {
        this(LogEntryType.CALL_REQUEST, method, context, Collections.emptyList(), parameters);
    }

    /**
     * A call known only by its SOAP messages, e.g. one rejected before the service method ran.
     */
    public CallContext(String request, String response) {
        // CALL_RESPONSE keeps this context from becoming the thread's current one, and the end is
        // stamped at once because the exchange is already complete.
        this(LogEntryType.CALL_RESPONSE, null, null, Collections.emptyList(), new Object[0]);
        this.request = request;
        this.response = response;
        this.end = new Date();
    }

    CallContext(LogEntryType type, ConMethod method, ContextType context, List<String> cardHandles,
            Object[] parameters) {
        this.type = type;
        this.method = method;
        this.context = context;
        // A null list and null entries are dropped, and the copy is unmodifiable, so later changes
        // to the caller's list do not show here.
        final List<String> handles = new ArrayList<>();
        if (cardHandles != null) {
            cardHandles.stream().filter(h -> h != null).forEach(handles::add);
        }
        this.cardHandles = Collections.unmodifiableList(handles);
        this.parameters = parameters != null ? parameters : new Object[0];
        // Only request contexts replace the thread's current one; SDS and response-only entries
        // leave it as it was.
        if (type == LogEntryType.CALL_REQUEST) {
            CURRENT.set(this);
        }
    }

    /**
     * @return a new id from the sequence of the calls' ids, for the other entries of the live log
     */
    static long nextId() {
        return ID_SEQUENCE.incrementAndGet();
    }

    /**
     * @return the call context of the current thread, or null
     */
    public static CallContext current() {
        return CURRENT.get();
    }

    /**
     * Ends the current call context of this thread.
     */
    public static void release() {
        CURRENT.remove();
    }

    /**
     * Marks the moment processing begins, e.g. on a worker thread.
     */
    public void begin() {
        this.start = new Date();
    }

    public void succeeded() {
        this.result = Result.SUCCEEDED;
        this.end = new Date();
    }

    public void failed(Throwable error) {
        this.error = error;
        // The error is written before the volatile result, so a thread that reads FAILED and then
        // reads the error sees it.
        this.result = Result.FAILED;
        this.end = new Date();
    }

    public long getId() {
        return id;
    }

    public String getRequestId() {
        return requestId;
    }

    public LogEntryType getType() {
        // A request context reports CALL_RESPONSE once a response is set, so the live log shows it
        // as answered without a separate entry.
        return (type == LogEntryType.CALL_REQUEST && response != null) ? LogEntryType.CALL_RESPONSE : type;
    }

    public ConMethod getMethod() {
        return method;
    }

    public ContextType getContext() {
        return context;
    }

    public List<String> getCardHandles() {
        return cardHandles;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * @return the SOAP request, or null while the call has not been answered
     */
    public String getSoapMessage() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Result getResult() {
        return result;
    }

    public boolean isSuccessful() {
        return result == Result.SUCCEEDED;
    }

    public Throwable getError() {
        return error;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }
}
