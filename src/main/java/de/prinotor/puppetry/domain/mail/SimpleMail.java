/*
 * Declares get and set pairs for each part of a mail: id, subject, text content, attachment list,
 * and the message disposition and delivery status notifications a mail may carry. Code handling
 * mails reads and changes them only through these methods.
 */
package de.prinotor.puppetry.domain.mail;

import java.util.List;

/**
 * A mail of a KOM-LE mailbox as the REST interface and the mail stores see it.
 */
public interface SimpleMail {

    String getId();

    void setId(String id);

    String getSubject();

    void setSubject(String subject);

    String getContentText();

    void setContentText(String contentText);

    List<StoredAttachment> getAttachments();

    void setAttachments(List<StoredAttachment> attachments);

    MessageDispositionNotification getMessageDispositionNotification();

    void setMessageDispositionNotification(MessageDispositionNotification notification);

    DeliveryStatusNotification getDeliveryStatusNotification();

    void setDeliveryStatusNotification(DeliveryStatusNotification notification);
}
