/*
 * Maps POP3 command names to handlers, returning the custom USER, LIST, PASS and CAPA handlers and
 * deferring every other name to the inherited registry.
 */
package com.icegreen.greenmail.pop3;

import com.icegreen.greenmail.pop3.commands.Pop3Command;
import com.icegreen.greenmail.pop3.commands.Pop3CommandRegistry;

public class MyPop3CommandRegistry extends Pop3CommandRegistry {
    /**
     * One instance of each handler is made per registry and reused for every lookup on it.
     */
    private final MyPOP3UserCommand userCommand = new MyPOP3UserCommand();
    private final MyPOP3ListCommand listCommand = new MyPOP3ListCommand();
    private final MyPOP3PassCommand passCommand = new MyPOP3PassCommand();
    private final MyPop3CapaCommand capaCommand = new MyPop3CapaCommand();

    @Override
    public Pop3Command getCommand(String name) {
        // Matching is exact and case-sensitive; a null name throws NullPointerException here.
        switch (name) {
            case "USER":
                return userCommand;
            case "LIST":
                return listCommand;
            case "PASS":
                return passCommand;
            case "CAPA":
                return capaCommand;
        }
        return super.getCommand(name);
    }
}
