/*
 * Runs GreenMail's AUTH handling unchanged and turns the two user-lookup exceptions into the
 * invalid-credentials reply, logged as a warning, so the client can retry on the same connection.
 * IOException and any other exception still propagate to the caller.
 */
package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.smtp.commands.AuthCommand;

import de.prinotor.puppetry.domain.helper.mail.InvalidUsernameException;
import de.prinotor.puppetry.domain.helper.mail.MailUserException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AUTH as GreenMail handles it: the mechanism the EHLO reply of MyExtendedHeloCommand announces
 * (AuthCommand.SUPPORTED_AUTH_MECHANISM), checked against the server's user manager, which looks
 * the SMTP account up on the cards. A user name the lookup rejects (wrong format, no context, no
 * plugged card) gets the reply for invalid credentials instead of ending the connection.
 */
public class MyAuthCommand extends AuthCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyAuthCommand.class);

    @Override
    public void execute(SmtpConnection conn, SmtpState state, SmtpManager manager, String commandLine)
            throws IOException {
        // Only InvalidUsernameException and MailUserException are caught here; anything else
        // thrown by the superclass passes through untouched.
        try {
            super.execute(conn, state, manager, commandLine);
        } catch (InvalidUsernameException | MailUserException e) {
            LOGGER.warn(AUTH_CREDENTIALS_INVALID, e);
            // The same constant serves as the log message and as the reply line sent to the
            // client.
            conn.send(AUTH_CREDENTIALS_INVALID);
        }
    }
}
