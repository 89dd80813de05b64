/*
 * Holds one reported error condition in fields set once by the constructor: its name, severity and
 * type, whether it currently holds, and the time from which that value applies.
 */
package de.prinotor.puppetry.domain.runtime;

import java.util.Date;

/**
 * One entry of the connector's operating state: an error condition, whether it is present, and
 * since when.
 */
public class ErrorState {

    private final String errorCondition;

    private final String severity;

    private final String type;

    private final boolean value;

    private final Date validFrom;

    public ErrorState(String errorCondition, String severity, String type, boolean value, Date validFrom) {
        this.errorCondition = errorCondition;
        this.severity = severity;
        this.type = type;
        this.value = value;
        this.validFrom = validFrom;
    }

    public String getErrorCondition() {
        return errorCondition;
    }

    public String getSeverity() {
        return severity;
    }

    public String getType() {
        return type;
    }

    public boolean isValue() {
        return value;
    }

    /**
     * Returns the stored Date itself, so changing it changes this entry.
     */
    public Date getValidFrom() {
        return validFrom;
    }
}
