package de.dranovia.ws.fa.phr.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RecordIdentifierType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RecordIdentifierType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InsurantId" type="{http://ws.dranovia.de/fa/phr/v1.1}InsurantIdType"/>
 *         &lt;element name="HomeCommunityId" type="{http://www.w3.org/2001/XMLSchema}anyURI" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordIdentifierType", propOrder = {
    "insurantId",
    "homeCommunityId"
})
public class RecordIdentifierType {

    // Required and must come before HomeCommunityId. The root of this id falls back to the fixed
    // value in InsurantIdType.
    @XmlElement(name = "InsurantId", required = true)
    protected InsurantIdType insurantId;
    // Optional (minOccurs 0): null omits the element. The schema types it as anyURI, but it is
    // held as a plain String, so setting it checks no URI syntax.
    @XmlElement(name = "HomeCommunityId")
    @XmlSchemaType(name = "anyURI")
    protected String homeCommunityId;

    /**
     * Gets the value of the insurantId property.
     * 
     * @return
     *     possible object is
     *     {@link InsurantIdType }
     *     
     */
    public InsurantIdType getInsurantId() {
        return insurantId;
    }

    /**
     * Sets the value of the insurantId property.
     * 
     * @param value
     *     allowed object is
     *     {@link InsurantIdType }
     *     
     */
    public void setInsurantId(InsurantIdType value) {
        this.insurantId = value;
    }

    /**
     * Gets the value of the homeCommunityId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHomeCommunityId() {
        return homeCommunityId;
    }

    /**
     * Sets the value of the homeCommunityId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHomeCommunityId(String value) {
        this.homeCommunityId = value;
    }

}
