/*
 * Answers POP3 CAPA with a fixed list advertising USER and UIDL, ignoring the session state and
 * the command text.
 */
package com.icegreen.greenmail.pop3;

import com.icegreen.greenmail.pop3.commands.CapaCommand;

public class MyPop3CapaCommand extends CapaCommand {
    @Override
    public void execute(Pop3Connection conn, Pop3State _dummy, String commandRaw) {
        conn.println("+OK");
        conn.println("USER");
        conn.println("UIDL");
        conn.println(".");
    }
}
