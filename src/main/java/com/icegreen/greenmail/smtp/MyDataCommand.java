/*
 * Wraps GreenMail's DATA handling and, once the message has been taken over, empties the header
 * map of the connection's MyWorkspace so the next MAIL and RCPT start from nothing. Workspaces of
 * any other type are left untouched.
 */
package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.smtp.commands.DataCommand;

import java.io.IOException;

/**
 * Handles DATA like GreenMail, then ends the mail transaction for the connection's MyWorkspace:
 * the headers recorded by MAIL and RCPT belong to this message only, not to the next one sent over
 * the same connection.
 */
public class MyDataCommand extends DataCommand {

    @Override
    public void execute(SmtpConnection conn, SmtpState state, SmtpManager manager, String commandLine)
            throws IOException {
        // The message is captured before delegating so that an identity comparison afterwards can
        // tell whether DATA completed the transaction.
        final MovingMessage message = state.getMessage();
        super.execute(conn, state, manager, commandLine);
        // DATA replaces the state's message once the transaction is over; a DATA refused for a
        // missing MAIL or RCPT keeps it, and with it the headers recorded so far.
        if (state.getMessage() != message && state.workspace instanceof MyWorkspace) {
            ((MyWorkspace) state.workspace).getAdditionalHeaders().clear();
        }
    }
}
