/*
 * JAXB binding for the RequestFacilityAuthorization request root element: context, EhcHandle,
 * insurant name, record identifier and authorization configuration, in that fixed order. The
 * insurant name has an anonymous inline type in the schema and is bound to the nested static class
 * InsurantName, which holds Vorname and Nachname. With field access JAXB sets the protected fields
 * directly when unmarshalling and reads them when marshalling, so the getters and setters serve
 * only application code. Null fields are left out of the output, and required=true is not checked
 * unless validation is enabled.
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
 *         &lt;element name="InsurantName"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="Vorname" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *                   &lt;element name="Nachname" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *                 &lt;/sequence&gt;
 *               &lt;/restriction&gt;
 *             &lt;/complexContent&gt;
 *           &lt;/complexType&gt;
 *         &lt;/element&gt;
 *         &lt;element name="RecordIdentifier" type="{http://ws.dranovia.de/fa/phr/v1.1}RecordIdentifierType"/&gt;
 *         &lt;element name="AuthorizationConfiguration" type="{http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2}AuthorizationConfigurationType"/&gt;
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
    "insurantName",
    "recordIdentifier",
    "authorizationConfiguration"
})
@XmlRootElement(name = "RequestFacilityAuthorization")
public class RequestFacilityAuthorization {

    // Only Context names its namespace explicitly; the other four elements use this binding's
    // default namespace.
    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Plain string content; null when the element was absent from parsed input.
    @XmlElement(name = "EhcHandle", required = true)
    protected String ehcHandle;
    // Typed as the nested class because the schema declares this element's type inline, without a
    // name of its own.
    @XmlElement(name = "InsurantName", required = true)
    protected RequestFacilityAuthorization.InsurantName insurantName;
    // Shares RecordIdentifierType with the other requests that identify a record.
    @XmlElement(name = "RecordIdentifier", required = true)
    protected RecordIdentifierType recordIdentifier;
    // AuthorizationConfigurationType needs no import because it sits in this same package.
    @XmlElement(name = "AuthorizationConfiguration", required = true)
    protected AuthorizationConfigurationType authorizationConfiguration;

    /**
     * Gets the value of the context property.
     * 
     * @return
     *     possible object is
     *     {@link ContextType }
     *     
     */
    public ContextType getContext() {
        // Returns the stored context object, not a copy.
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
        // Stored as given; setting null omits Context when marshalling.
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
        // Null if EhcHandle was missing from parsed input.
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
        // No trimming or checking; the string is written exactly as given.
        this.ehcHandle = value;
    }

    /**
     * Gets the value of the insurantName property.
     * 
     * @return
     *     possible object is
     *     {@link RequestFacilityAuthorization.InsurantName }
     *     
     */
    public RequestFacilityAuthorization.InsurantName getInsurantName() {
        // Returns the nested object itself, so setting Vorname or Nachname on it changes this
        // request directly.
        return insurantName;
    }

    /**
     * Sets the value of the insurantName property.
     * 
     * @param value
     *     allowed object is
     *     {@link RequestFacilityAuthorization.InsurantName }
     *     
     */
    public void setInsurantName(RequestFacilityAuthorization.InsurantName value) {
        // Replaces the whole name; a null here drops both Vorname and Nachname from the output.
        this.insurantName = value;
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
        // Returns the stored identifier, shared by reference.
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
        // Stored as given, without a copy.
        this.recordIdentifier = value;
    }

    /**
     * Gets the value of the authorizationConfiguration property.
     * 
     * @return
     *     possible object is
     *     {@link AuthorizationConfigurationType }
     *     
     */
    public AuthorizationConfigurationType getAuthorizationConfiguration() {
        // Returns the configuration object JAXB filled in, not a copy.
        return authorizationConfiguration;
    }

    /**
     * Sets the value of the authorizationConfiguration property.
     * 
     * @param value
     *     allowed object is
     *     {@link AuthorizationConfigurationType }
     *     
     */
    public void setAuthorizationConfiguration(AuthorizationConfigurationType value) {
        // Setting null leaves AuthorizationConfiguration out of the marshalled request.
        this.authorizationConfiguration = value;
    }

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
     *         &lt;element name="Vorname" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
     *         &lt;element name="Nachname" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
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
        "vorname",
        "nachname"
    })
    public static class InsurantName {

        // Unqualified like the outer fields, so Vorname and Nachname take the same default
        // namespace.
        @XmlElement(name = "Vorname", required = true)
        protected String vorname;
        // Both names are plain strings and may be empty; only their presence is declared as
        // required.
        @XmlElement(name = "Nachname", required = true)
        protected String nachname;

        /**
         * Gets the value of the vorname property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getVorname() {
            // Null if Vorname was absent in parsed input.
            return vorname;
        }

        /**
         * Sets the value of the vorname property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setVorname(String value) {
            // Stored as given; a null value omits Vorname when marshalling.
            this.vorname = value;
        }

        /**
         * Gets the value of the nachname property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getNachname() {
            // Null if Nachname was absent in parsed input.
            return nachname;
        }

        /**
         * Sets the value of the nachname property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setNachname(String value) {
            // Stored as given; a null value omits Nachname when marshalling.
            this.nachname = value;
        }

    }

}
