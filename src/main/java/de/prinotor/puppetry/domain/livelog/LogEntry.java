/*
 * Immutable row of the live log. The five-argument constructor is for entries without a caller
 * context and leaves the three context ids and the success flag null. The full constructor sets
 * every field as given.
 */
package de.prinotor.puppetry.domain.livelog;

import java.util.Date;

/**
 * One row of the live log as the REST interface shows it. For calls the id is the call's id, so
 * the SOAP request and response can be fetched by it.
 */
public class LogEntry {

    private final long id;
    private final Date time;
    private final LogEntryType type;
    private final String source;
    private final String message;
    private final String mandantId;
    private final String clientSystemId;
    private final String workplaceId;
    /**
     * A Boolean, not a boolean, so null can mark entries with no outcome, as every five-argument
     * entry has.
     */
    private final Boolean successful;

    /**
     * Delegates to the full constructor so that all fields are assigned in one place.
     */
    public LogEntry(long id, Date time, LogEntryType type, String source, String message) {
        this(id, time, type, source, message, null, null, null, null);
    }

    /**
     * No argument is checked; any may be null except the primitive id.
     */
    public LogEntry(long id, Date time, LogEntryType type, String source, String message, String mandantId,
            String clientSystemId, String workplaceId, Boolean successful) {
        this.id = id;
        this.time = time;
        this.type = type;
        this.source = source;
        this.message = message;
        this.mandantId = mandantId;
        this.clientSystemId = clientSystemId;
        this.workplaceId = workplaceId;
        this.successful = successful;
    }

    public long getId() {
        return id;
    }

    public Date getTime() {
        return time;
    }

    public LogEntryType getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }

    public String getMandantId() {
        return mandantId;
    }

    public String getClientSystemId() {
        return clientSystemId;
    }

    public String getWorkplaceId() {
        return workplaceId;
    }

    public Boolean getSuccessful() {
        return successful;
    }
}
