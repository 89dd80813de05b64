/*
 * Handles SMTP RCPT TO by parsing the recipient, requiring a prior MAIL that set a return path,
 * and adding the recipient to the current message unless the manager's recipient check returns a
 * reply. Text after the address is stored as an extra header when the workspace supports it.
 */
package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.foedus.util.Workspace;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.smtp.commands.SmtpCommand;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;

public class MyRcptCommand extends SmtpCommand {
    static Pattern param = Pattern.compile("RCPT TO:\\s?<([^>]+?)>(.*)", Pattern.CASE_INSENSITIVE);

    public void execute(SmtpConnection connection, SmtpState state,
                        SmtpManager manager, String arguments) {
        final Matcher matcher = param.matcher(arguments);
        try {
            if (matcher.matches()) {
                if (state.getMessage().getReturnPath() != null) {
                    String reply = null;
                    final MailAddress recipient = new MailAddress(matcher.group(1));
                    final Workspace workspace = state.workspace;
                    final String suffix = matcher.group(2);
                    // The suffix header is stored before the recipient check, so it is kept even
                    // for a refused recipient.
                    if (suffix != null && !suffix.trim().isEmpty() && workspace instanceof MyWorkspace) {
                        ((MyWorkspace) workspace).addAdditionalHeaders("X_MAIL_TO_SUFFIX", suffix);
                    }
                    reply = manager.checkRecipient(state, recipient);
                    // A non-null reply means the recipient was refused; it is sent as is and the
                    // recipient is not added.
                    if (reply != null) {
                        connection.send(reply);
                        return;
                    }
                    state.getMessage().addRecipient(recipient);
                    connection.send("250 OK");
                } else {
                    connection.send("503 MAIL must come before RCPT");
                }
            } else {
                connection.send("501 Required syntax: 'RCPT TO:<email@host>'");
            }
        } catch (AddressException ae) {
            connection.send("501 Malformed email address. Use form email@host");
        }
    }
}
