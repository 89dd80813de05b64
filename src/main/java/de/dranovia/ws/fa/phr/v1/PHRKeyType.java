package de.dranovia.ws.fa.phr.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PHRKeyType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PHRKeyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RecordKey" type="{http://ws.dranovia.de/fa/phr/v1.1}KeyType"/>
 *         &lt;element name="ContextKey" type="{http://ws.dranovia.de/fa/phr/v1.1}KeyType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="insurant" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PHRKeyType", propOrder = {
    "recordKey",
    "contextKey"
})
public class PHRKeyType {

    // RecordKey and ContextKey share KeyType, so only their element names and this order tell them
    // apart on the wire. Swapping the propOrder entries swaps their positions.
    @XmlElement(name = "RecordKey", required = true)
    protected KeyType recordKey;
    @XmlElement(name = "ContextKey", required = true)
    protected KeyType contextKey;
    // An attribute, so it is outside propOrder. Required by the schema but not checked here; a
    // null value leaves the attribute out.
    @XmlAttribute(name = "insurant", required = true)
    protected String insurant;

    /**
     * Gets the value of the recordKey property.
     * 
     * @return
     *     possible object is
     *     {@link KeyType }
     *     
     */
    public KeyType getRecordKey() {
        return recordKey;
    }

    /**
     * Sets the value of the recordKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link KeyType }
     *     
     */
    public void setRecordKey(KeyType value) {
        this.recordKey = value;
    }

    /**
     * Gets the value of the contextKey property.
     * 
     * @return
     *     possible object is
     *     {@link KeyType }
     *     
     */
    public KeyType getContextKey() {
        return contextKey;
    }

    /**
     * Sets the value of the contextKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link KeyType }
     *     
     */
    public void setContextKey(KeyType value) {
        this.contextKey = value;
    }

    /**
     * Gets the value of the insurant property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInsurant() {
        return insurant;
    }

    /**
     * Sets the value of the insurant property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInsurant(String value) {
        this.insurant = value;
    }

}
