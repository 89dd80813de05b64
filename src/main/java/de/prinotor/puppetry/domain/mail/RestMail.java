/*
 * Concrete mail whose accessors each read or write a field of its own, overriding the abstract
 * accessors of AbstractSimpleMail. The no-argument constructor leaves all fields null. The copying
 * constructor passes the source mail and the copyAttachments flag to the superclass constructor.
 */
package de.prinotor.puppetry.domain.mail;

import java.util.List;

/**
 * A mail as the REST interface sends and receives it: plain values, no MIME message behind them.
 */
public class RestMail extends AbstractSimpleMail {

    /**
     * No field has an initializer, so values written through these setters while the superclass
     * constructor runs are not reset afterwards; adding an initializer here would overwrite them.
     */
    private String id;
    private String subject;
    private String contentText;
    private List<StoredAttachment> attachments;
    private MessageDispositionNotification messageDispositionNotification;
    private DeliveryStatusNotification deliveryStatusNotification;

    public RestMail() {
        super();
    }

    public RestMail(SimpleMail mail, boolean copyAttachments) {
        super(mail, copyAttachments);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String getContentText() {
        return contentText;
    }

    @Override
    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    @Override
    public List<StoredAttachment> getAttachments() {
        return attachments;
    }

    @Override
    public void setAttachments(List<StoredAttachment> attachments) {
        // The list is stored as given, without copying, so later changes the caller makes to it
        // show through.
        this.attachments = attachments;
    }

    @Override
    public MessageDispositionNotification getMessageDispositionNotification() {
        return messageDispositionNotification;
    }

    @Override
    public void setMessageDispositionNotification(MessageDispositionNotification notification) {
        this.messageDispositionNotification = notification;
    }

    @Override
    public DeliveryStatusNotification getDeliveryStatusNotification() {
        return deliveryStatusNotification;
    }

    @Override
    public void setDeliveryStatusNotification(DeliveryStatusNotification notification) {
        this.deliveryStatusNotification = notification;
    }
}
