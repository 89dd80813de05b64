/*
 * JAXB binding for the ActivateAccount request root element: connector context, EhcHandle string
 * and record identifier, in that order. With field access JAXB reads and writes the protected
 * fields directly, and propOrder fixes the element order when marshalling.
 */
package de.dranovia.ws.conn.phrs.phrmanagementservice.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.fa.phr.v1.RecordIdentifierType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{http://ws.dranovia.de/conn/ConnectorContext/v2.0}Context"/&gt;
 *         &lt;element name="EhcHandle" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="RecordIdentifier" type="{http://ws.dranovia.de/fa/phr/v1.1}RecordIdentifierType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "context",
    "ehcHandle",
    "recordIdentifier"
})
@XmlRootElement(name = "ActivateAccount")
public class ActivateAccount {

    // Context takes its namespace from the connector context schema, unlike EhcHandle and
    // RecordIdentifier, which use this binding's default namespace.
    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // required=true is not checked when unmarshalling without schema validation, so an absent
    // element leaves this null.
    @XmlElement(name = "EhcHandle", required = true)
    protected String ehcHandle;
    // Bound to the shared RecordIdentifierType, so its content follows that class's own mapping.
    @XmlElement(name = "RecordIdentifier", required = true)
    protected RecordIdentifierType recordIdentifier;

    /**
     * Gets the value of the context property.
     * 
     * @return
     *     possible object is
     *     {@link ContextType }
     *     
     */
    public ContextType getContext() {
        // Returns the stored object itself; changes made through it show up when the request is
        // marshalled.
        return context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContextType }
     *     
     */
    public void setContext(ContextType value) {
        // Stores the reference as given, with no copy and no null check; a null field is left out
        // of the marshalled XML.
        this.context = value;
    }

    /**
     * Gets the value of the ehcHandle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEhcHandle() {
        // Null when the element was missing from parsed input.
        return ehcHandle;
    }

    /**
     * Sets the value of the ehcHandle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEhcHandle(String value) {
        // A null here drops EhcHandle from the marshalled request.
        this.ehcHandle = value;
    }

    /**
     * Gets the value of the recordIdentifier property.
     * 
     * @return
     *     possible object is
     *     {@link RecordIdentifierType }
     *     
     */
    public RecordIdentifierType getRecordIdentifier() {
        // Returns the same object JAXB filled in, not a copy.
        return recordIdentifier;
    }

    /**
     * Sets the value of the recordIdentifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link RecordIdentifierType }
     *     
     */
    public void setRecordIdentifier(RecordIdentifierType value) {
        // Stored as given; setting null omits the element on output.
        this.recordIdentifier = value;
    }

}
