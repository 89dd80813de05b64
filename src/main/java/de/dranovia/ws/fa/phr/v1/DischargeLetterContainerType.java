package de.dranovia.ws.fa.phr.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DischargeLetterContainerType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DischargeLetterContainerType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PDF" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="CDA" type="{http://ws.dranovia.de/fa/phr/v1.1}CDAType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DischargeLetterContainerType", propOrder = {
    "pdf",
    "cda"
})
public class DischargeLetterContainerType {

    // Raw PDF bytes. JAXB writes them as base64 text and decodes them on read, so callers never
    // handle the encoding.
    @XmlElement(name = "PDF", required = true)
    protected byte[] pdf;
    // Must follow PDF in the element order given by propOrder.
    @XmlElement(name = "CDA", required = true)
    protected CDAType cda;

    /**
     * Gets the value of the PDF property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getPDF() {
        // Returns the stored array itself, so a caller's changes to it show up in this object.
        return pdf;
    }

    /**
     * Sets the value of the PDF property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setPDF(byte[] value) {
        // Keeps the caller's array without copying it.
        this.pdf = value;
    }

    /**
     * Gets the value of the cda property.
     * 
     * @return
     *     possible object is
     *     {@link CDAType }
     *     
     */
    public CDAType getCDA() {
        return cda;
    }

    /**
     * Sets the value of the cda property.
     * 
     * @param value
     *     allowed object is
     *     {@link CDAType }
     *     
     */
    public void setCDA(CDAType value) {
        this.cda = value;
    }

}
