package de.dranovia.ws.fa.phr.v1;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.dranovia.ws.fa.phr.v1 package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Names of the global elements below. Each one must match the name in its XmlElementDecl.
     */
    private final static QName _RecordIdentifier_QNAME = new QName("http://ws.dranovia.de/fa/phr/v1.1", "RecordIdentifier");
    private final static QName _DeviceId_QNAME = new QName("http://ws.dranovia.de/fa/phr/v1.1", "DeviceId");
    private final static QName _PHRKey_QNAME = new QName("http://ws.dranovia.de/fa/phr/v1.1", "PHRKey");
    private final static QName _DischargeLetterContainer_QNAME = new QName("http://ws.dranovia.de/fa/phr/v1.1", "DischargeLetterContainer");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.dranovia.ws.fa.phr.v1
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RecordIdentifierType }
     * 
     */
    public RecordIdentifierType createRecordIdentifierType() {
        return new RecordIdentifierType();
    }

    /**
     * Create an instance of {@link DeviceIdType }
     * 
     */
    public DeviceIdType createDeviceIdType() {
        return new DeviceIdType();
    }

    /**
     * Create an instance of {@link PHRKeyType }
     * 
     */
    public PHRKeyType createPHRKeyType() {
        return new PHRKeyType();
    }

    /**
     * Create an instance of {@link DischargeLetterContainerType }
     * 
     */
    public DischargeLetterContainerType createDischargeLetterContainerType() {
        return new DischargeLetterContainerType();
    }

    /**
     * Create an instance of {@link InsurantIdType }
     * 
     */
    public InsurantIdType createInsurantIdType() {
        // This factory declares no global element for InsurantIdType, KeyType or CDAType, so they
        // occur only nested inside other types.
        return new InsurantIdType();
    }

    /**
     * Create an instance of {@link KeyType }
     * 
     */
    public KeyType createKeyType() {
        return new KeyType();
    }

    /**
     * Create an instance of {@link CDAType }
     * 
     */
    public CDAType createCDAType() {
        return new CDAType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RecordIdentifierType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.dranovia.de/fa/phr/v1.1", name = "RecordIdentifier")
    public JAXBElement<RecordIdentifierType> createRecordIdentifier(RecordIdentifierType value) {
        // Types such as RecordIdentifierType carry no XmlRootElement. Wrapping one here lets it be
        // marshalled as a top-level element, and the null scope makes it a global declaration.
        return new JAXBElement<RecordIdentifierType>(_RecordIdentifier_QNAME, RecordIdentifierType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeviceIdType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.dranovia.de/fa/phr/v1.1", name = "DeviceId")
    public JAXBElement<DeviceIdType> createDeviceId(DeviceIdType value) {
        return new JAXBElement<DeviceIdType>(_DeviceId_QNAME, DeviceIdType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PHRKeyType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.dranovia.de/fa/phr/v1.1", name = "PHRKey")
    public JAXBElement<PHRKeyType> createPHRKey(PHRKeyType value) {
        return new JAXBElement<PHRKeyType>(_PHRKey_QNAME, PHRKeyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DischargeLetterContainerType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://ws.dranovia.de/fa/phr/v1.1", name = "DischargeLetterContainer")
    public JAXBElement<DischargeLetterContainerType> createDischargeLetterContainer(DischargeLetterContainerType value) {
        return new JAXBElement<DischargeLetterContainerType>(_DischargeLetterContainer_QNAME, DischargeLetterContainerType.class, null, value);
    }

}
