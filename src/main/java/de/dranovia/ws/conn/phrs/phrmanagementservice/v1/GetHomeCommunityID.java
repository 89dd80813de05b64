package de.dranovia.ws.conn.phrs.phrmanagementservice.v1;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.fa.phr.v1.InsurantIdType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "context",
    "insurantID"
})
@XmlRootElement(name = "GetHomeCommunityID")
public class GetHomeCommunityID {

    // Context lives in the ConnectorContext namespace, and InsurantID takes the package namespace.
    // Both are required and written in this order.
    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    @XmlElement(name = "InsurantID", required = true)
    protected InsurantIdType insurantID;

    /**
     * Gets the value of the context property.
     * 
     * @return
     *     possible object is
     *     {@link ContextType }
     *     
     */
    public ContextType getContext() {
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
        this.context = value;
    }

    /**
     * Gets the value of the insurantID property.
     * 
     * @return
     *     possible object is
     *     {@link InsurantIdType }
     *     
     */
    public InsurantIdType getInsurantID() {
        return insurantID;
    }

    /**
     * Sets the value of the insurantID property.
     * 
     * @param value
     *     allowed object is
     *     {@link InsurantIdType }
     *     
     */
    public void setInsurantID(InsurantIdType value) {
        this.insurantID = value;
    }

}
