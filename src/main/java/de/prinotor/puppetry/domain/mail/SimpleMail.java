package de.prinotor.puppetry.domain.mail;

import java.util.List;

/**
 * A mail as the KOM-LE simulation handles it: id, subject, text, attachments and the requested
 * notifications.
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
