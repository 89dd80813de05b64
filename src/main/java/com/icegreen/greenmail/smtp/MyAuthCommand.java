package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.smtp.commands.AuthCommand;

/**
 * AUTH as GreenMail handles it: the mechanism the EHLO reply of MyExtendedHeloCommand announces
 * (AuthCommand.SUPPORTED_AUTH_MECHANISM), checked against the server's user manager, which looks
 * the SMTP account up on the cards.
 */
public class MyAuthCommand extends AuthCommand {
}
