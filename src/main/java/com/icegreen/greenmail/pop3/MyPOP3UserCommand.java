/*
 * Handles POP3 USER by taking the second space-separated token as the user name, storing the
 * looked-up user in the session state and replying +OK; any failure becomes an -ERR reply carrying
 * the exception message.
 */
package com.icegreen.greenmail.pop3;

import com.icegreen.greenmail.pop3.commands.Pop3Command;
import com.icegreen.greenmail.user.GreenMailUser;

public class MyPOP3UserCommand extends Pop3Command {
    public MyPOP3UserCommand() {
    }

    /**
     * @see Pop3Command#isValidForState(Pop3State)
     */
    @Override
    public boolean isValidForState(Pop3State pop3state) {
        // Accepted only until the session is authenticated.
        return !pop3state.isAuthenticated();
    }

    /**
     * @see Pop3Command#execute(Pop3Connection, Pop3State, String)
     */
    @Override
    public void execute(Pop3Connection conn, Pop3State pop3state, String commandLine) {
        try {
            // Splits on single spaces, so "USER alice" gives args[1] = "alice" and any further
            // tokens are ignored.
            String args[] = commandLine.split(" ");
            if (args.length < 2) {
                conn.println("-ERR Required syntax: USER <username>");
                return;
            }

            GreenMailUser user = pop3state.getUser(args[1]);

            pop3state.setUser(user);
            conn.println("+OK");
        } catch (Exception e) {
            conn.println("-ERR " + e.getMessage());
        }
    }
}
