package de.dranovia.ws.conn.phrs.phrmanagementservice.v1;

import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.fa.phr.v1.RecordIdentifierType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://ws.dranovia.de/conn/ConnectorCommon/v5.0}Status"/>
 *         &lt;element name="AuthorizationList">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="AuthorizationEntry" maxOccurs="unbounded" minOccurs="0">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element ref="{http://ws.dranovia.de/fa/phr/v1.1}RecordIdentifier"/>
 *                             &lt;element name="ValidTo" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "status",
    "authorizationList"
})
@XmlRootElement(name = "GetAuthorizationListResponse")
public class GetAuthorizationListResponse {

    // Status belongs to the ConnectorCommon namespace rather than the package default, and
    // propOrder puts it first.
    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    // The schema requires this wrapper even with no entries, since AuthorizationEntry has
    // minOccurs 0. An empty result is an AuthorizationList with no children.
    @XmlElement(name = "AuthorizationList", required = true)
    protected GetAuthorizationListResponse.AuthorizationList authorizationList;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link Status }
     *     
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link Status }
     *     
     */
    public void setStatus(Status value) {
        this.status = value;
    }

    /**
     * Gets the value of the authorizationList property.
     * 
     * @return
     *     possible object is
     *     {@link GetAuthorizationListResponse.AuthorizationList }
     *     
     */
    public GetAuthorizationListResponse.AuthorizationList getAuthorizationList() {
        return authorizationList;
    }

    /**
     * Sets the value of the authorizationList property.
     * 
     * @param value
     *     allowed object is
     *     {@link GetAuthorizationListResponse.AuthorizationList }
     *     
     */
    public void setAuthorizationList(GetAuthorizationListResponse.AuthorizationList value) {
        this.authorizationList = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="AuthorizationEntry" maxOccurs="unbounded" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element ref="{http://ws.dranovia.de/fa/phr/v1.1}RecordIdentifier"/>
     *                   &lt;element name="ValidTo" type="{http://www.w3.org/2001/XMLSchema}date"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "authorizationEntry"
    })
    public static class AuthorizationList {

        // Stays null until read through the getter, and may also stay null after unmarshalling a
        // response without entries.
        @XmlElement(name = "AuthorizationEntry")
        protected List<GetAuthorizationListResponse.AuthorizationList.AuthorizationEntry> authorizationEntry;

        /**
         * Gets the value of the authorizationEntry property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the authorizationEntry property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getAuthorizationEntry().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link GetAuthorizationListResponse.AuthorizationList.AuthorizationEntry }
         * 
         * 
         */
        public List<GetAuthorizationListResponse.AuthorizationList.AuthorizationEntry> getAuthorizationEntry() {
            // Creating the list lazily lets callers add entries without a setter, and the getter
            // never returns null.
            if (authorizationEntry == null) {
                authorizationEntry = new ArrayList<GetAuthorizationListResponse.AuthorizationList.AuthorizationEntry>();
            }
            return this.authorizationEntry;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{http://ws.dranovia.de/fa/phr/v1.1}RecordIdentifier"/>
         *         &lt;element name="ValidTo" type="{http://www.w3.org/2001/XMLSchema}date"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "recordIdentifier",
            "validTo"
        })
        public static class AuthorizationEntry {

            // RecordIdentifier comes from the phr v1.1 namespace, while ValidTo uses the package
            // namespace. Both are required, in this order.
            @XmlElement(name = "RecordIdentifier", namespace = "http://ws.dranovia.de/fa/phr/v1.1", required = true)
            protected RecordIdentifierType recordIdentifier;
            // Typed as xs:date, so only the date part is carried.
            @XmlElement(name = "ValidTo", required = true)
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar validTo;

            /**
             * Gets the value of the recordIdentifier property.
             * 
             * @return
             *     possible object is
             *     {@link RecordIdentifierType }
             *     
             */
            public RecordIdentifierType getRecordIdentifier() {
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
                this.recordIdentifier = value;
            }

            /**
             * Gets the value of the validTo property.
             * 
             * @return
             *     possible object is
             *     {@link XMLGregorianCalendar }
             *     
             */
            public XMLGregorianCalendar getValidTo() {
                return validTo;
            }

            /**
             * Sets the value of the validTo property.
             * 
             * @param value
             *     allowed object is
             *     {@link XMLGregorianCalendar }
             *     
             */
            public void setValidTo(XMLGregorianCalendar value) {
                this.validTo = value;
            }

        }

    }

}
