/*
 * Keeps the live log in two in-memory lists: call contexts registered by the services, and text
 * entries built here for messages, events and errors. All access goes through methods synchronized
 * on this instance. Queries copy matching calls into a new list under the lock, and getCalls
 * merges both lists into LogEntry values sorted by time. Nothing is removed except by the delete
 * and clear methods, so both lists grow with every call and message.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.puppetry.domain.config.Params;
import de.prinotor.puppetry.domain.livelog.LogEntry;
import de.prinotor.puppetry.domain.livelog.LogEntryType;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live log: the calls of the connector's services, the service directory requests, the events
 * and the messages of the running connector, kept in memory until they are deleted.
 */
public class CallLogController {

    private static final Logger LOG = LoggerFactory.getLogger(CallLogController.class);

    private final RuntimeConnector connector;

    /**
     * Holds call contexts in registration order; the contexts are shared, so their fields still
     * change after they are added.
     */
    private final List<CallContext> calls = new ArrayList<>();

    /**
     * Holds messages, events and errors, already converted to LogEntry when they were added.
     */
    private final List<LogEntry> messages = new ArrayList<>();

    public CallLogController(RuntimeConnector connector) {
        this.connector = connector;
    }

    public RuntimeConnector getConnector() {
        return connector;
    }

    // ######### Calls #########

    public synchronized void register(CallContext callContext) {
        // CallContext does not override equals, so this skips only the very same instance
        // registered twice; the check is linear in the number of calls.
        if (!calls.contains(callContext)) {
            calls.add(callContext);
        }
    }

    public void onServiceDirectoryRequested() {
        // The package constructor accepts a null method, context, handle list and parameters, and
        // the CALL_SDS type keeps this entry from becoming the thread's current context.
        register(new CallContext(LogEntryType.CALL_SDS, null, null, null, null));
    }

    /**
     * @return the calls of this type begun at or after since, in a new modifiable collection
     */
    public Collection<CallContext> findCalls(LogEntryType type, Date since) {
        // A call that started exactly at since is included, because !before means at or after.
        return select(call -> call.getType() == type && !call.getStart().before(since));
    }

    /**
     * @param methodName the service method, null for any method
     * @return the service calls begun at or after since, in a new modifiable collection
     */
    public Collection<CallContext> findCalls(String methodName, Date since) {
        // The getMethod() != null check restricts the result to service calls, excluding SDS
        // entries and response-only contexts.
        return select(call -> call.getMethod() != null && !call.getStart().before(since)
                && (methodName == null || isMethod(call, methodName)));
    }

    public Collection<CallContext> getAllCalls() {
        return select(call -> true);
    }

    public Collection<CallContext> getCalls(String mandantId, String clientSystemId, String workplaceId) {
        return select(call -> isContext(call, mandantId, clientSystemId, workplaceId));
    }

    public Collection<CallContext> getCalls(String mandantId, String clientSystemId, String workplaceId,
            String methodName) {
        return select(call -> isContext(call, mandantId, clientSystemId, workplaceId) && isMethod(call, methodName));
    }

    public Optional<CallContext> getCall(long id) {
        // Ids are unique, so at most one call matches; this is a linear scan over a copy.
        return select(call -> call.getId() == id).stream().findFirst();
    }

    public Optional<CallContext> getCall(String requestId) {
        return select(call -> call.getRequestId().equals(requestId)).stream().findFirst();
    }

    /**
     * Resolves the expression (see {@link ParameterValueResolver}) in the parameters of the latest
     * call of this method in this context.
     *
     * @throws IllegalArgumentException if there is no such call or the expression selects nothing
     */
    public Object getRequestParameter(String mandantId, String clientSystemId, String workplaceId,
            String methodName, String expression) {
        return ParameterValueResolver.resolve(expression,
                latestCall(mandantId, clientSystemId, workplaceId, methodName).getParameters());
    }

    /**
     * Resolves the expression (see {@link ParameterValueResolver}) in the value that the latest call
     * of this method in this context returned.
     *
     * @throws IllegalArgumentException if there is no such call or the expression selects nothing
     */
    public Object getResponseParameter(String mandantId, String clientSystemId, String workplaceId,
            String methodName, String expression) {
        // The return value is wrapped in a one-element array so it can be passed where resolve
        // takes the parameter array.
        return ParameterValueResolver.resolve(expression, new Object[] {
                latestCall(mandantId, clientSystemId, workplaceId, methodName).getReturnValue() });
    }

    public synchronized boolean deleteAllCalls() {
        calls.clear();
        return true;
    }

    /**
     * @return whether a call was deleted
     */
    public synchronized boolean deleteCalls(String mandantId, String clientSystemId, String workplaceId) {
        // Only calls whose context matches all three ids are removed; calls without a context,
        // such as SDS entries, always stay.
        return calls.removeIf(call -> isContext(call, mandantId, clientSystemId, workplaceId));
    }

    /**
     * @return the live log: calls and messages, oldest first
     */
    public synchronized Collection<LogEntry> getCalls() {
        // Messages come first, then calls. List.sort is stable, so at equal times messages precede
        // calls and each list keeps its own order.
        final List<LogEntry> entries = new ArrayList<>(messages);
        for (CallContext call : calls) {
            entries.add(toLogEntry(call));
        }
        entries.sort(Comparator.comparing(LogEntry::getTime));
        return entries;
    }

    // ######### Messages and events #########

    public void addMessage(String message) {
        add(LogEntryType.MESSAGE, null, message);
    }

    public void addLogEntry(String source, String message) {
        add(LogEntryType.MESSAGE, source, message);
    }

    public void logEvent(String source, String message) {
        add(LogEntryType.EVENT, source, message);
    }

    public void logFailure(String source, String message) {
        add(LogEntryType.ERROR, source, message);
    }

    public void reportError(String message) {
        add(LogEntryType.ERROR, null, message);
    }

    /**
     * Removes the messages and events; the calls stay.
     */
    public synchronized void clearMessages() {
        messages.clear();
    }

    /**
     * Records an event that was not sent to anybody.
     */
    public void log(String code, Params params) {
        log(code, params, Collections.emptyList());
    }

    /**
     * Records an event and the endpoints it was sent to.
     */
    public void log(String code, Params params, List<URI> recipients) {
        final StringBuilder message = new StringBuilder(code);
        // Params are appended only when present and non-empty, and recipients follow an arrow;
        // code X with no params sent to one endpoint reads "X -> [uri]".
        if (params != null && !params.getParams().isEmpty()) {
            message.append(' ').append(params.getParams());
        }
        if (recipients != null && !recipients.isEmpty()) {
            message.append(" -> ").append(recipients);
        }
        add(LogEntryType.EVENT, "CETP", message.toString());
    }

    private synchronized void add(LogEntryType type, String source, String message) {
        LOG.debug("Live log [{}] {}: {}", type, source, message);
        // The id comes from the calls' sequence, so messages and calls never share an id in the
        // merged log.
        messages.add(new LogEntry(CallContext.nextId(), new Date(), type, source, message));
    }

    // ######### Helpers #########

    private synchronized Collection<CallContext> select(Predicate<CallContext> filter) {
        // The stream runs inside the lock and fills a fresh ArrayList, so callers can iterate or
        // modify the result while other threads register calls.
        return calls.stream().filter(filter).collect(Collectors.toCollection(ArrayList::new));
    }

    private CallContext latestCall(String mandantId, String clientSystemId, String workplaceId, String methodName) {
        // The newest call is the one with the greatest start time, which begin may have moved. An
        // empty selection throws, with the method and the three ids in the message.
        return getCalls(mandantId, clientSystemId, workplaceId, methodName).stream()
                .max(Comparator.comparing(CallContext::getStart))
                .orElseThrow(() -> new IllegalArgumentException("No call of method [" + methodName + "] for ["
                        + mandantId + ", " + clientSystemId + ", " + workplaceId + "]"));
    }

    private static boolean isMethod(CallContext call, String methodName) {
        // A name matches either the method's getName value or the enum constant's name, so both
        // spellings select the same calls.
        return call.getMethod() != null
                && (call.getMethod().getName().equals(methodName) || call.getMethod().name().equals(methodName));
    }

    private static boolean isContext(CallContext call, String mandantId, String clientSystemId, String workplaceId) {
        // Objects.equals lets a null id select calls whose context has that id unset; calls with
        // no context never match.
        return call.getContext() != null
                && Objects.equals(call.getContext().getMandantId(), mandantId)
                && Objects.equals(call.getContext().getClientSystemId(), clientSystemId)
                && Objects.equals(call.getContext().getWorkplaceId(), workplaceId);
    }

    private static LogEntry toLogEntry(CallContext call) {
        final String text;
        if (call.getMethod() != null) {
            // A service call shows as the service name and the method name joined by a dot.
            text = call.getMethod().getService().getName() + "." + call.getMethod().getName();
        } else if (call.getType() == LogEntryType.CALL_SDS) {
            text = "connector.sds";
        } else {
            text = null;
        }
        // Success stays null while the call has no result, which tells unfinished calls apart from
        // failed ones.
        return new LogEntry(call.getId(), call.getStart(), call.getType(), call.getType() == LogEntryType.CALL_SDS ? "SDS" : "SOAP", text,
                call.getContext() != null ? call.getContext().getMandantId() : null,
                call.getContext() != null ? call.getContext().getClientSystemId() : null,
                call.getContext() != null ? call.getContext().getWorkplaceId() : null,
                call.getResult() != null ? call.isSuccessful() : null);
    }
}
