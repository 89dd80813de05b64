/*
 * Adapts a card's mail account to GreenMail's user interface. User name and password are read from
 * and written to the account object itself, so a change there applies at the next login. Messages
 * come from the account's stored mails, parsed on each call, and from an in-memory list of mails
 * delivered at runtime.
 */
package de.prinotor.puppetry.controller.mail;

import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserException;

import de.prinotor.puppetry.controller.CallLogController;
import de.prinotor.puppetry.domain.config.card.komle.AbstractAccount;
import de.prinotor.puppetry.domain.config.card.komle.POP3Account;
import de.prinotor.puppetry.domain.mail.StoredMail;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.mail.internet.MimeMessage;

/**
 * The mail server user of a card's POP3 or SMTP account: it logs in with the account's user name
 * and password, and its mailbox starts with the account's stored mails.
 */
public class MailAccountUser implements GreenMailUser {

    private final AbstractAccount account;
    private final CallLogController callLog;
    /**
     * Every access synchronizes on this list, so deliver, delete and getStoredMessages can run on
     * different threads.
     */
    private final List<MimeMessage> delivered = new ArrayList<>();

    public MailAccountUser(AbstractAccount account, CallLogController callLog) {
        this.account = account;
        this.callLog = callLog;
    }

    public AbstractAccount getAccount() {
        return account;
    }

    /**
     * @return the account's stored mails, then the mails delivered to this user
     */
    public Iterable<MimeMessage> getStoredMessages() {
        // Builds a new list on every call. Stored mails are parsed again each time, and a mail for
        // which loadEml returns null is skipped. Delivered mails are copied under the lock, so
        // later deliveries do not change the returned list.
        final List<MimeMessage> messages = new ArrayList<>();
        if (account.getStoredMails() != null) {
            for (StoredMail mail : account.getStoredMails()) {
                final MimeMessage message = MailMessageUtil.loadEml(mail);
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        synchronized (delivered) {
            messages.addAll(delivered);
        }
        return messages;
    }

    @Override
    public String getEmail() {
        return account.getUsername();
    }

    @Override
    public String getLogin() {
        return account.getUsername();
    }

    @Override
    public void deliver(MovingMessage msg) {
        deliver(msg.getMessage());
    }

    @Override
    public void deliver(MimeMessage msg) {
        synchronized (delivered) {
            delivered.add(msg);
        }
    }

    @Override
    public void create() {
        // the mailbox is created on the first access to the inbox
    }

    @Override
    public void delete() {
        // Only delivered mails are dropped. The account's stored mails remain and appear again on
        // the next read.
        synchronized (delivered) {
            delivered.clear();
        }
    }

    @Override
    public String getPassword() {
        return account.getPassword();
    }

    @Override
    public void setPassword(String password) {
        account.setPassword(password);
    }

    @Override
    public void authenticate(String password) throws UserException {
        // Objects.equals makes a null password match a null stored password. A failure is logged
        // as POP3 for a POP3Account and as SMTP for any other account, then the exception is
        // thrown.
        if (!Objects.equals(account.getPassword(), password)) {
            callLog.logFailure(account instanceof POP3Account ? "POP3" : "SMTP",
                    "Falsches Passwort für das Postfach " + account.getUsername());
            throw new UserException("Invalid password");
        }
    }

    @Override
    public String getQualifiedMailboxName() {
        // The mailbox name is the decimal hash code of the user name, e.g. user name "a" gives
        // "97". A null user name throws NullPointerException.
        return String.valueOf(account.getUsername().hashCode());
    }
}
