/*
 * Wraps the inherited POP3 LIST handling with a pause first and turns any runtime exception from
 * it into an -ERR reply.
 */
package com.icegreen.greenmail.pop3;

import com.icegreen.greenmail.pop3.commands.ListCommand;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyPOP3ListCommand extends ListCommand {
    private static final Logger LOG = LoggerFactory.getLogger(MyPOP3ListCommand.class);
    /**
     * Pause in seconds before each LIST; at zero the sleep returns at once.
     */
    private final int delayForTest = 0;

    @Override
    public void execute(Pop3Connection conn, Pop3State state, String initialCommand) {
        try {
            TimeUnit.SECONDS.sleep(delayForTest);
        } catch (InterruptedException e) {
            LOG.error("Fehler beim Delay abwarten.", e);
        }

        try {
            super.execute(conn, state, initialCommand);
        } catch (RuntimeException e) {
            conn.println("-ERR " + e);
        }
    }
}
