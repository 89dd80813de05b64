/*
 * Maps SMTP command names to handlers, sending MAIL, AUTH, DATA, RCPT, EHLO and HELO to the custom
 * handlers and all other names to the inherited registry.
 */
package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.smtp.commands.SmtpCommand;
import com.icegreen.greenmail.smtp.commands.SmtpCommandRegistry;

public class MySmtpCommandRegistry extends SmtpCommandRegistry {
    private final MyMailCommand mailCommand = new MyMailCommand();
    private final MyAuthCommand authCommand = new MyAuthCommand();
    private final MyDataCommand dataCommand = new MyDataCommand();
    private final MyExtendedHeloCommand heloCommand = new MyExtendedHeloCommand();
    private final MyRcptCommand rcptCommand = new MyRcptCommand();

    @Override
    public SmtpCommand getCommand(String name) {
        // Names must match exactly in upper case; a null name throws NullPointerException.
        switch (name) {
            case "MAIL":
                return mailCommand;
            case "AUTH":
                return authCommand;
            case "DATA":
                return dataCommand;
            case "EHLO":
            // HELO shares the EHLO handler, so it too gets the multi-line extended reply.
            case "HELO":
                return heloCommand;
            case "RCPT":
                return rcptCommand;
        }
        return super.getCommand(name);
    }
}
