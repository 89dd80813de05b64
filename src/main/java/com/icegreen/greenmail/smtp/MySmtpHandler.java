/*
 * Adds nothing to the inherited SMTP handler; it only passes the registry, manager, workspace and
 * socket through to it.
 */
package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.foedus.util.Workspace;
import com.icegreen.greenmail.smtp.commands.SmtpCommandRegistry;

import java.net.Socket;

public class MySmtpHandler extends SmtpHandler {
    public MySmtpHandler(SmtpCommandRegistry registry, SmtpManager manager, Workspace workspace, Socket socket) {
        super(registry, manager, workspace, socket);
    }
}
