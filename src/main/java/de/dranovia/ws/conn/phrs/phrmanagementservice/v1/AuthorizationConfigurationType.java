package de.dranovia.ws.conn.phrs.phrmanagementservice.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for AuthorizationConfigurationType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthorizationConfigurationType", propOrder = {
    "versDocs",
    "leDocs",
    "ktrDocs",
    "expirationDate"
})
public class AuthorizationConfigurationType {

    // The three flags are primitives, so they default to false and are always written. Elements
    // appear in propOrder: Vers_Docs, LE_Docs, KTR_Docs, ExpirationDate.
    @XmlElement(name = "Vers_Docs")
    protected boolean versDocs;
    @XmlElement(name = "LE_Docs")
    protected boolean leDocs;
    @XmlElement(name = "KTR_Docs")
    protected boolean ktrDocs;
    // Marked required and typed as xs:date, so only the date part is carried, not a time.
    @XmlElement(name = "ExpirationDate", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar expirationDate;

    /**
     * Gets the value of the versDocs property.
     * 
     */
    public boolean isVersDocs() {
        return versDocs;
    }

    /**
     * Sets the value of the versDocs property.
     * 
     */
    public void setVersDocs(boolean value) {
        this.versDocs = value;
    }

    /**
     * Gets the value of the leDocs property.
     * 
     */
    public boolean isLEDocs() {
        return leDocs;
    }

    /**
     * Sets the value of the leDocs property.
     * 
     */
    public void setLEDocs(boolean value) {
        this.leDocs = value;
    }

    /**
     * Gets the value of the ktrDocs property.
     * 
     */
    public boolean isKTRDocs() {
        return ktrDocs;
    }

    /**
     * Sets the value of the ktrDocs property.
     * 
     */
    public void setKTRDocs(boolean value) {
        this.ktrDocs = value;
    }

    /**
     * Gets the value of the expirationDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getExpirationDate() {
        return expirationDate;
    }

    /**
     * Sets the value of the expirationDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setExpirationDate(XMLGregorianCalendar value) {
        this.expirationDate = value;
    }

}
