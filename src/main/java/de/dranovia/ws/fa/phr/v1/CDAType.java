/*
 * JAXB binding for the named schema type CDAType, which wraps a single HL7 v3 ClinicalDocument.
 * Having no @XmlRootElement, it appears only as the content of an element declared with this type,
 * or when wrapped in a JAXBElement.
 */
package de.dranovia.ws.fa.phr.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import org.hl7.v3.POCDMT000040ClinicalDocument;

/**
 * <p>Java class for CDAType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CDAType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{urn:hl7-org:v3}ClinicalDocument"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CDAType", propOrder = {
    "clinicalDocument"
})
public class CDAType {

    // The namespace must be urn:hl7-org:v3 for JAXB to bind the document into the HL7 v3 class;
    // another namespace leaves this null.
    @XmlElement(name = "ClinicalDocument", namespace = "urn:hl7-org:v3", required = true)
    protected POCDMT000040ClinicalDocument clinicalDocument;

    /**
     * Gets the value of the clinicalDocument property.
     * 
     * @return
     *     possible object is
     *     {@link POCDMT000040ClinicalDocument }
     *     
     */
    public POCDMT000040ClinicalDocument getClinicalDocument() {
        // Returns the parsed document itself, so edits to it change this value.
        return clinicalDocument;
    }

    /**
     * Sets the value of the clinicalDocument property.
     * 
     * @param value
     *     allowed object is
     *     {@link POCDMT000040ClinicalDocument }
     *     
     */
    public void setClinicalDocument(POCDMT000040ClinicalDocument value) {
        // Stored as given, with no copy; a null document is omitted when marshalling.
        this.clinicalDocument = value;
    }

}
