/*
 * Adds a stored path and a hash sum to a MIME mail. With NONE access only these two annotated
 * fields are written to XML. After unmarshalling, the id is rebuilt from the path's file name and
 * written into the Message-ID header.
 */
package de.prinotor.puppetry.domain.mail;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class StoredMail extends MimeMail {

    @XmlElement
    private String hashSum;

    @XmlElement
    private String path;

    public StoredMail() {
        super();
    }

    public StoredMail( SimpleMail mail, boolean copyAttachments ) {
        super( mail, copyAttachments );
    }

    public String getHashSum() {
        return hashSum;
    }

    public void setHashSum( String hashSum ) {
        this.hashSum = hashSum;
    }

    public String getPath() {
        return path;
    }

    public void setPath( String path ) {
        this.path = path;
    }

    /*
     * Reload the ID from the stored path after unmarshalling.
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // JAXB calls this class-defined callback once the element is read, so path is already
        // filled in here.
        updateIdFromPath();
    }

    private void updateIdFromPath() {
        if ( this.path != null ) {
            // Splits on backslashes or slashes and strips .eml from the last segment; for example,
            // mails\in/abc.eml gives abc. A null path keeps the random id from the no-arg
            // constructor.
            String[] pathSplit = this.path.split( "(\\\\)|(/)" );
            setId( pathSplit[pathSplit.length - 1].replaceAll( ".eml", "" ) );
            if ( getMessage() != null ) {
                updateMimeMessageId();
            }
        }
    }

}
