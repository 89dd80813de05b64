/*
 * Adapts a JavaMail MimeMessage to the SimpleMail interface: every getter and setter reads or
 * writes the wrapped message, which is created on demand without a session. The id lives in its
 * own field. It is mirrored into the Message-ID header whenever the message is created or its
 * content rebuilt, because saveChanges replaces that header. Read-receipt and delivery-status
 * flags are stored as headers derived from the first From address. JavaMail errors are logged
 * rather than thrown; getters then return null, the attachments read so far, or the WITHOUT value.
 */
package de.prinotor.puppetry.domain.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.NONE)
public class MimeMail extends AbstractSimpleMail {

    private static final Logger LOG = LoggerFactory.getLogger( MimeMail.class );

    private static final CharSequence NOTIFY = "NOTIFY=";
    private static final String DISPOSITION_NOTIFICATION_TO_HEADER_NAME = "Disposition-Notification-To";
    public static final String MIME_MESSAGE_ID_HEADER_NAME = "Message-ID";

    /**
     * Neither field may get an initializer. The superclass constructor already calls setId and,
     * for copies, setSubject (which creates the message) before this class's initializers run. An
     * initializer would overwrite those values.
     */
    private String id;
    private MimeMessage message;

    public MimeMail() {
        super();
        createMessageIfNotExist();
    }

    public MimeMail(MimeMessage message) throws MessagingException {
        // The id comes from the message's existing Message-ID header, which is null for a message
        // without one.
        super( message.getMessageID() );
        setMessage( message );
        createMessageIfNotExist();
    }

    public MimeMail( SimpleMail mail, boolean copyAttachments ) {
        super( mail, copyAttachments );
        // Shares the source's MimeMessage object instead of copying it, so later changes through
        // either mail affect both. The message that the superclass constructor built from the
        // copied fields is discarded.
        if ( mail instanceof MimeMail ) {
            setMessage( ((MimeMail) mail).getMessage() );
        }
        createMessageIfNotExist();
    }

    private void createMessageIfNotExist() {
        if ( this.message == null ) {
            // A message without a Session; the id header is set at once so that a new message
            // already carries getId().
            this.message = new MimeMessage( (Session) null );
            updateMimeMessageId();
        }
    }

    /**
     * Needed after any setId, because setId alone never touches the header; StoredMail calls it
     * after deriving the id from its path.
     */
    protected void updateMimeMessageId() {
        if ( this.message != null ) {
            try {
                this.message.setHeader( MIME_MESSAGE_ID_HEADER_NAME, getId() );
            } catch ( javax.mail.MessagingException e ) {
                LOG.error( "Error while setting Message-Id Header", e );
            }
        }
    }

    public MimeMessage getMessage() {
        // Never returns null, because a missing message is created first.
        createMessageIfNotExist();
        return this.message;
    }

    public void setMessage( MimeMessage message ) {
        this.message = message;
        // Passing null therefore replaces the message with a new empty one rather than clearing
        // it.
        createMessageIfNotExist();
    }

    @Override
    public String getSubject() {
        try {
            createMessageIfNotExist();
            return this.message.getSubject();
        } catch ( javax.mail.MessagingException e ) {
            LOG.error( "Error while loading subject!", e );
            return null;
        }
    }

    @Override
    public void setSubject( String subject ) {
        try {
            createMessageIfNotExist();
            this.message.setSubject( subject );
        } catch ( javax.mail.MessagingException e ) {
            LOG.error( "Error while saving subject!", e );
        }
    }

    @Override
    public String getContentText() {
        try {
            createMessageIfNotExist();
            Object content = this.message.getContent();
            // Plain-text content is returned as is. For multipart content the first non-attachment
            // text is searched; any other content type yields null.
            if ( content instanceof String ) {
                return (String) content;
            } else if ( content instanceof Multipart ) {
                return readText( (Multipart) content );
            }
            return null;
        } catch ( IOException | javax.mail.MessagingException e ) {
            LOG.error( "Error while loading content text!", e );
            return null;
        }
    }

    /**
     * Note: this creates a Multipart from the text and puts it inside the mail.
     */
    @Override
    public void setContentText( String contentText ) {
        try {
            createMessageIfNotExist();
            // Replaces the whole content with a one-part multipart, so any earlier attachments are
            // dropped. Copied attachments survive only because the copy constructor sets the text
            // before the attachments. Null text is stored as an empty part.
            BodyPart bodyPart = new MimeBodyPart();
            bodyPart.setText( contentText != null ? contentText : "" );
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart( bodyPart );
            this.message.setContent( multipart );
            this.message.saveChanges();
            // saveChanges regenerates the Message-ID, so the header is set back to getId()
            // straight afterwards.
            this.message.setHeader( MIME_MESSAGE_ID_HEADER_NAME, getId() );
        } catch ( javax.mail.MessagingException e ) {
            LOG.error( "Error while saving content text!", e );
        }
    }

    @Override
    public List<StoredAttachment> getAttachments() {
        // Built up part by part, so an error midway returns only the attachments read up to that
        // point.
        List<StoredAttachment> attachments = new ArrayList<>();
        try {
            createMessageIfNotExist();
            Object content = this.message.getContent();
            if ( content instanceof Multipart ) {
                Multipart multipart = (Multipart) content;
                int count = multipart.getCount();
                for ( int i = 0; i < count; i++ ) {
                    BodyPart bodyPart = multipart.getBodyPart( i );
                    // Only top-level parts whose disposition is exactly attachment count; inline
                    // parts and parts nested in inner multiparts are skipped. Each body is read
                    // fully into memory.
                    if ( Part.ATTACHMENT.equals( bodyPart.getDisposition() ) ) {
                        StoredAttachment storedAttachment = new StoredAttachment();
                        storedAttachment.setName( bodyPart.getFileName() );
                        storedAttachment.setContentBytes( IOUtils.toByteArray( bodyPart.getInputStream() ) );
                        attachments.add( storedAttachment );
                    }
                }
            }
        } catch ( IOException | javax.mail.MessagingException e ) {
            LOG.error( "Error while loading attachments!", e );
        }
        return attachments;
    }

    @Override
    public void setAttachments( List<StoredAttachment> attachments ) {
        // Each attachment is appended to the existing content. A failure on one is logged and the
        // loop goes on with the rest.
        createMessageIfNotExist();
        for ( StoredAttachment attachment : attachments ) {
            try {
                BodyPart attachmentBodyPart = new MimeBodyPart();
                ByteArrayDataSource source = new ByteArrayDataSource( attachment.getContentBytes(), attachment.getType() );
                source.setName( attachment.getName() );
                attachmentBodyPart.setDataHandler( new DataHandler( source ) );
                attachmentBodyPart.setFileName( attachment.getName() );
                attachmentBodyPart.setDisposition( Part.ATTACHMENT );
                // Text content is wrapped, together with the new part, into a multipart that keeps
                // the message's content type for the text. Later attachments then take the
                // multipart branch. Content that is neither text nor multipart is left as it is,
                // and the attachment is not added.
                if ( this.message.getContent() instanceof String ) {
                    String content = (String) this.message.getContent();
                    BodyPart textBodyPart = new MimeBodyPart();
                    textBodyPart.setContent( content, this.message.getContentType() );
                    Multipart multipart = new MimeMultipart();
                    multipart.addBodyPart( textBodyPart );
                    multipart.addBodyPart( attachmentBodyPart );
                    this.message.setContent( multipart );
                    this.message.saveChanges();
                    // Restores the Message-ID that saveChanges replaced, as in setContentText.
                    this.message.setHeader( MIME_MESSAGE_ID_HEADER_NAME, getId() );
                } else if ( this.message.getContent() instanceof Multipart ) {
                    ((Multipart) this.message.getContent()).addBodyPart( attachmentBodyPart );
                }
            } catch ( javax.mail.MessagingException | IOException e ) {
                LOG.error( "Error while saving attachment!", e );
            }
        }
    }

    @Override
    public MessageDispositionNotification getMessageDispositionNotification() {
        try {
            createMessageIfNotExist();
            String[] mls = this.message.getHeader( DISPOSITION_NOTIFICATION_TO_HEADER_NAME );
            // Any Disposition-Notification-To value, even an empty one, counts as a requested read
            // receipt.
            if ( mls != null && mls.length > 0 ) {
                return MessageDispositionNotification.WITH_MESSAGE_DISPOSITION_NOTIFICATION;
            } else {
                return MessageDispositionNotification.WITHOUT_MESSAGE_DISPOSITION_NOTIFICATION;
            }
        } catch ( javax.mail.MessagingException e ) {
            LOG.debug("MimeMessage Header können nicht gelesen werden", e);
            return MessageDispositionNotification.WITHOUT_MESSAGE_DISPOSITION_NOTIFICATION;
        }
    }

    @Override
    public void setMessageDispositionNotification( MessageDispositionNotification notify ) {
        // Null means off, so the header is removed. Unlike the getters, this setter does not
        // create the message first; it relies on the constructors having made it, since setSubject
        // runs earlier in the copy path.
        if ( notify == null ) {
            notify = MessageDispositionNotification.WITHOUT_MESSAGE_DISPOSITION_NOTIFICATION;
        }
        switch ( notify ) {
            case WITHOUT_MESSAGE_DISPOSITION_NOTIFICATION: {
                try {
                    this.message.removeHeader( DISPOSITION_NOTIFICATION_TO_HEADER_NAME );
                } catch ( javax.mail.MessagingException e ) {
                    LOG.error( "Fehler beim Entfernen der Lesebestätigung.", e );
                }
                break;
            }
            case WITH_MESSAGE_DISPOSITION_NOTIFICATION: {
                try {
                    // The receipt goes to the first From address, or to an empty string when there
                    // is none, which the getter still reads as enabled.
                    String dispositionNotificationTo = readFromFromMessage();
                    this.message.setHeader( DISPOSITION_NOTIFICATION_TO_HEADER_NAME, dispositionNotificationTo );
                } catch ( javax.mail.MessagingException e ) {
                    LOG.error( "Fehler beim Setzen der Lesebestätigung.", e );
                }
                break;
            }
        }
    }

    @Override
    public DeliveryStatusNotification getDeliveryStatusNotification() {
        try {
            createMessageIfNotExist();
            String[] header = this.message.getHeader( "X_MAIL_TO_SUFFIX" );
            // The flag is encoded as the NOTIFY= marker inside the X_MAIL_TO_SUFFIX header; any
            // value containing it means enabled.
            if ( header != null && Stream.of( header ).anyMatch( h -> h.contains( NOTIFY ) ) ) {
                return DeliveryStatusNotification.WITH_DELIVERY_STATUS_NOTIFICATION;
            } else {
                return DeliveryStatusNotification.WITHOUT_DELIVERY_STATUS_NOTIFICATION;
            }
        } catch ( javax.mail.MessagingException e ) {
            LOG.debug("MimeMessage Header können nicht gelesen werden", e);
            return DeliveryStatusNotification.WITHOUT_DELIVERY_STATUS_NOTIFICATION;
        }
    }

    @Override
    public void setDeliveryStatusNotification( DeliveryStatusNotification notify ) {
        // Null means off, and the header is removed; like the receipt setter, this expects the
        // message to exist already.
        if ( notify == null ) {
            notify = DeliveryStatusNotification.WITHOUT_DELIVERY_STATUS_NOTIFICATION;
        }
        switch ( notify ) {
            case WITHOUT_DELIVERY_STATUS_NOTIFICATION: {
                try {
                    this.message.removeHeader( "X_MAIL_TO_SUFFIX" );
                } catch ( javax.mail.MessagingException e ) {
                    LOG.error( "Fehler beim Entfernen der Zustellbestätigung.", e );
                }
                break;
            }
            case WITH_DELIVERY_STATUS_NOTIFICATION: {
                try {
                    // For example, a sender x gives the header value xNOTIFY=; with no sender the
                    // value is just NOTIFY=, which the getter still reads as enabled.
                    String mailToSuffix = readFromFromMessage() + NOTIFY;
                    this.message.setHeader( "X_MAIL_TO_SUFFIX", mailToSuffix );
                } catch (javax.mail.MessagingException e ) {
                    LOG.error( "Fehler beim Setzen der Zustellbestätigung.", e );
                }
                break;
            }
        }
    }

    private String readFromFromMessage() throws MessagingException {

        // getFrom is null when the message has no From header; only the first address is used.
        if (this.message.getFrom() != null && this.message.getFrom()[0] != null)
            return String.valueOf( this.message.getFrom()[0] );
        else return "";
    }

    private String readText( Multipart multipart ) throws MessagingException, IOException {
        int count = multipart.getCount();
        for ( int i = 0; i < count; i++ ) {
            BodyPart bodyPart = multipart.getBodyPart( i );
            // Parts marked as attachments are skipped, and text is searched depth-first.
            if ( !Part.ATTACHMENT.equals( bodyPart.getDisposition() ) ) {
                // Only read content which are not marked as attachment
                Object content = bodyPart.getContent();
                if ( content instanceof String ) {
                    return (String) content;
                } else if ( content instanceof Multipart ) {
                    // Returns whatever the first non-attachment nested multipart yields, even
                    // null, without checking later sibling parts.
                    return readText( (Multipart) content );
                }
            }
        }
        return null;
    }

    @Override
    public String getId() {
        // The id is kept here, not read from the header, so it can differ from the Message-ID
        // until updateMimeMessageId runs.
        return this.id;
    }

    @Override
    public void setId( String id ) {
        this.id = id;
    }

}
