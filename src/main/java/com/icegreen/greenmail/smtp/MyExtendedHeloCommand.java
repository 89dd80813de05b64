package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.smtp.commands.AuthCommand;
import com.icegreen.greenmail.smtp.commands.HeloCommand;

/**
 * Handles a EHELO command.
 */
public class MyExtendedHeloCommand extends HeloCommand {
    /**
     * @see com.icegreen.greenmail.smtp.commands.SmtpCommand#execute(SmtpConnection, SmtpState, SmtpManager,  String)
     */
    @Override
    public void execute(SmtpConnection conn, SmtpState state, SmtpManager manager,
                        String commandRaw) {
        extractHeloName(conn, commandRaw);
        state.clearMessage();

        conn.send("250-" + conn.getServerGreetingsName());

        conn.send("250-DSN");
        // AUTH line must be the last on this multi-line response.
        conn.send("250 AUTH " + AuthCommand.SUPPORTED_AUTH_MECHANISM);
    }

    /**
     * Takes everything after the first five characters, so "EHLO mail.example" gives
     * "mail.example"; a command of five characters or fewer yields null.
     */
    private void extractHeloName(SmtpConnection conn, String commandRaw) {
        String heloName;
        if (commandRaw.length() > 5) {
            heloName = commandRaw.substring(5);
        } else {
            heloName = null;
        }
        conn.setHeloName(heloName);
    }
}
