/*
 * Client entry point for the PHR management SOAP service. A static block resolves a default WSDL
 * location once, when the class loads. The constructors hand either that default or a location,
 * service QName and features supplied by the caller to javax.xml.ws.Service. The two port getters
 * then ask Service.getPort for a proxy that implements PHRManagementServicePortType and is bound
 * to the PHRManagementServicePort port. Every proxy taken from one instance uses the WSDL and
 * service name fixed when that instance was built.
 */
package de.dranovia.ws.conn.phrs.phrmanagementservice.wsdl.v1_2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "PHRManagementService",
    wsdlLocation = "file:/home/jenkins/agent/workspace/sample-bindings_master/src/main/resources/conn/phrs/PHRManagementService.wsdl",
    targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/WSDL/v1.2")
public class PHRManagementService
    extends Service
{

    /**
     * This is null when the default location string fails to parse. In that case the constructors
     * without a location pass null on to Service.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://ws.dranovia.de/conn/phrs/PHRManagementService/WSDL/v1.2", "PHRManagementService");
    public final static QName PHRManagementServicePort = new QName("http://ws.dranovia.de/conn/phrs/PHRManagementService/WSDL/v1.2", "PHRManagementServicePort");
    static {
        URL url = null;
        try {
            url = new URL("file:/home/jenkins/agent/workspace/sample-bindings_master/src/main/resources/conn/phrs/PHRManagementService.wsdl");
        } catch (MalformedURLException ex) {
            // The error is logged at INFO and not rethrown, so a malformed default does not stop
            // the class from initialising.
            Logger.getLogger(PHRManagementService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/home/jenkins/agent/workspace/sample-bindings_master/src/main/resources/conn/phrs/PHRManagementService.wsdl");
        }
        // The assignment sits outside the try so that the final static field is definitely
        // assigned on both the success path and the failure path.
        WSDL_LOCATION = url;
    }

    public PHRManagementService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public PHRManagementService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public PHRManagementService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public PHRManagementService(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public PHRManagementService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public PHRManagementService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns PHRManagementServicePortType
     */
    @WebEndpoint(name = "PHRManagementServicePort")
    public PHRManagementServicePortType getPHRManagementServicePort() {
        return super.getPort(PHRManagementServicePort, PHRManagementServicePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PHRManagementServicePortType
     */
    @WebEndpoint(name = "PHRManagementServicePort")
    public PHRManagementServicePortType getPHRManagementServicePort(WebServiceFeature... features) {
        // This does the same port lookup as the getter with no arguments, but applies the given
        // features to the returned proxy.
        return super.getPort(PHRManagementServicePort, PHRManagementServicePortType.class, features);
    }

}
