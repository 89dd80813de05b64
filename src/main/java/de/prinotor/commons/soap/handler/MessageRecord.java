/*
 * Holds one captured SOAP message as text, with its direction and its HTTP headers, each header
 * name mapping to a list of values. An optional HTTP response code is set after construction.
 */
package de.prinotor.commons.soap.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageRecord {

    private final String content;
    private final boolean inbound;
    private final Map<String, List<String>> headers;

    private Integer responseCode;

    public MessageRecord(String content, boolean inbound, Map<String, List<String>> headers) {
        this.content = content;
        this.inbound = inbound;
        // A null map becomes an empty one, so addHeader and getHeaders never see null. A non-null
        // map is kept as the same object, so addHeader also changes the caller's map.
        this.headers = headers == null ? new HashMap<>() : headers;
    }

    public MessageRecord(String content, boolean inbound) {
        this(content, inbound, new HashMap<>());
    }

    public void addHeader(String key, String value) {
        if (!headers.containsKey(key)) {
            headers.put(key, new ArrayList<>());
        }
        headers.get(key).add(value);
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getContent() {
        return content;
    }

    public boolean isInbound() {
        return inbound;
    }
}
