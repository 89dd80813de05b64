/*
 * Answers the POP3 PASS command: it needs a user set by USER, takes the word after the first space
 * as the password, and checks it through the session state.
 */
package com.icegreen.greenmail.pop3;

import com.icegreen.greenmail.pop3.commands.PassCommand;

/**
 * PASS as GreenMail handles it, except that a failed login answers "-ERR" with the message of the
 * failure alone, as MyPOP3UserCommand does for USER, without the exception's class name.
 */
public class MyPOP3PassCommand extends PassCommand {

    @Override
    public void execute(Pop3Connection conn, Pop3State state, String cmd) {
        // Without a user from an earlier USER command, no password check is tried.
        if (state.getUser() == null) {
            conn.println("-ERR USER required");
            return;
        }
        // Only the word after the first space is used, so a password containing a space is cut at
        // that space, and "PASS" alone fails the length check.
        String[] args = cmd.split(" ");
        if (args.length < 2) {
            conn.println("-ERR Required syntax: PASS <password>");
            return;
        }
        try {
            state.authenticate(args[1]);
            conn.println("+OK");
        } catch (Exception e) {
            // Every failure gets the same reply, carrying only its message; a null message yields
            // "-ERR null".
            conn.println("-ERR " + e.getMessage());
        }
    }
}
