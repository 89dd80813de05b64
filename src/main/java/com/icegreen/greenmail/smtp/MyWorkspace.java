/*
 * Extends the in-memory workspace with a header map kept per connection: MAIL and RCPT write to
 * it, delivery reads it and DATA clears it.
 */
package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.foedus.util.InMemoryWorkspace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory workspace of one SMTP connection, which also collects the headers that MAIL and
 * RCPT record from their command parameters. ForwardingSmtpManager adds them to the message on
 * delivery; MyDataCommand clears them once the message is handed on.
 */
public class MyWorkspace extends InMemoryWorkspace {

    /**
     * LinkedHashMap keeps headers in first-insertion order; replacing a value keeps the name at
     * its original position.
     */
    private final Map<String, String> additionalHeaders = new LinkedHashMap<>();

    /**
     * A later value for the same header name replaces the earlier one.
     */
    public void addAdditionalHeaders(String name, String value) {
        additionalHeaders.put(name, value);
    }

    /**
     * Returns the live map, not a copy, so MyDataCommand can clear it in place.
     */
    public Map<String, String> getAdditionalHeaders() {
        return additionalHeaders;
    }
}
