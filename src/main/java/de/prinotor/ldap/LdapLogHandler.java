/*
 * Redirects java.util.logging records to the call log controller: publish adds each record's
 * message under the label LDAP and writes nothing to the stream.
 */
package de.prinotor.ldap;

import de.prinotor.puppetry.controller.CallLogController;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class LdapLogHandler extends StreamHandler {

    private final CallLogController controller;

    public LdapLogHandler(final CallLogController controller) {
        this.controller = controller;
    }

    @Override
    public void publish(final LogRecord record) {
        controller.addLogEntry("LDAP", record.getMessage());
        flush();
    }
}
