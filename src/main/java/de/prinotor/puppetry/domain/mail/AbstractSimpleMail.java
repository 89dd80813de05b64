/*
 * Base for SimpleMail implementations whose constructors fill the mail through the interface
 * setters. They assign a fresh random UUID id, a given id, or the id, subject, text and both
 * notification flags copied from another mail. Attachments are copied only on request, and after
 * the text has been set.
 */
package de.prinotor.puppetry.domain.mail;

import java.util.UUID;

public abstract class AbstractSimpleMail implements SimpleMail {
    
    AbstractSimpleMail() {
        super();
        setId( UUID.randomUUID().toString() );
    }

    AbstractSimpleMail(String id) {
        setId( id );
    }

    AbstractSimpleMail(SimpleMail mail) {
        this( mail, false );
    }

    AbstractSimpleMail(SimpleMail mail, boolean copyAttachments) {
        setId( mail.getId() );
        setSubject( mail.getSubject() );
        setContentText( mail.getContentText() );
        setMessageDispositionNotification( mail.getMessageDispositionNotification() );
        setDeliveryStatusNotification( mail.getDeliveryStatusNotification() );
        if ( copyAttachments ) {
            setAttachments( mail.getAttachments() );
        }
    }

}
