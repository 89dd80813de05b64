/*
 * Handles SMTP MAIL FROM by parsing the sender address, storing it as the message return path and
 * choosing the reply from the sender's configured account. Any text after the closing angle
 * bracket is kept as an extra header when the workspace supports it. A known account user with an
 * SMTP account gets that account's configured reply after its configured delay; every other
 * sender, or a bad address or user name, gets the BENUTZERNAME_NICHT_VOLLSTAENDIG reply, and a
 * MailUserException gets FALSCHE_AUTHENTISIERUNG.
 */
package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.foedus.util.Workspace;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.smtp.commands.SmtpCommand;
import com.icegreen.greenmail.user.GreenMailUser;

import de.prinotor.puppetry.controller.mail.MailAccountUser;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAccount;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAntwortverhalten;
import de.prinotor.puppetry.domain.helper.mail.InvalidUsernameException;
import de.prinotor.puppetry.domain.helper.mail.MailUserException;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyMailCommand extends SmtpCommand {
    static final Pattern PARAM = Pattern.compile("MAIL FROM:<(.*?)>(.*)", Pattern.CASE_INSENSITIVE);
    private static final Logger LOGGER = LoggerFactory.getLogger(MyMailCommand.class);


    public void execute(SmtpConnection connection, SmtpState state,
                        SmtpManager manager, String argString) {
        final Matcher matcher = PARAM.matcher(argString);
        try {
            if (matcher.matches()) {
                final String addressString = matcher.group(1);
                final MailAddress returnPath = new MailAddress(addressString);
                // The return path is set before the sender lookup, so it stays set even when the
                // reply below is an error.
                state.getMessage().setReturnPath(returnPath);

                final Workspace workspace = state.workspace;
                final String suffix = matcher.group(2);
                // A blank or whitespace-only suffix is not stored.
                if (suffix != null && !suffix.trim().isEmpty() && workspace instanceof MyWorkspace) {
                    ((MyWorkspace) workspace).addAdditionalHeaders("X_MAIL_FROM_SUFFIX", suffix);
                }
                final GreenMailUser user = manager.getUserManager().getUserByEmail(addressString);

                if (user instanceof MailAccountUser && ((MailAccountUser) user).getAccount() instanceof SMTPAccount) {
                    SMTPAccount account =
                            (SMTPAccount) ((MailAccountUser) user).getAccount();

                    try {
                        // Blocks the calling thread for the account's delay in seconds before the
                        // reply is sent.
                        TimeUnit.SECONDS.sleep(account.getDelayForTest());
                    } catch (InterruptedException e) {
                        LOGGER.error("Fehler beim Delay abwarten.", e);
                    }

                    connection.send(account.getAntwortverhalten().getCommand());
                } else {
                    connection.send(SMTPAntwortverhalten.BENUTZERNAME_NICHT_VOLLSTAENDIG.getCommand());
                }
            } else {
                connection.send("501 Required syntax: 'MAIL FROM:<email@host>'");
            }
        } catch (AddressException | InvalidUsernameException ae) {
            final String response = SMTPAntwortverhalten.BENUTZERNAME_NICHT_VOLLSTAENDIG.getCommand();
            connection.send(response);
            LOGGER.warn(response, ae);
        } catch (MailUserException ae) {
            final String response = SMTPAntwortverhalten.FALSCHE_AUTHENTISIERUNG.getCommand();
            connection.send(response);
            LOGGER.warn(response, ae);
        }
    }
}
