/*
 * Plain two-value enum with no fields; callers tell the mailboxes apart by constant alone.
 */
package de.prinotor.puppetry.domain.mail;

/**
 * The two mailboxes of a KOM-LE card: the POP3 inbox and the SMTP outbox.
 */
public enum MailServerProtocol {
    POP3,
    SMTP
}
