/*
 * Declares the service endpoint interface for the PHR management SOAP operations, and
 * PHRManagementService.getPHRManagementServicePort returns a proxy for it. Each of the four
 * methods maps one request wrapper object to one response object. Because the parameter style is
 * BARE, the request object is the entire SOAP body element named by its @WebParam, and the
 * response is the body element named by @WebResult. Both elements live in the PHRManagementService
 * v1.2 namespace, and each call's SOAPAction comes from the action attribute. The @XmlSeeAlso list
 * tells the JAXB context used by the proxy about every schema package these messages draw on.
 */
package de.dranovia.ws.conn.phrs.phrmanagementservice.wsdl.v1_2;

import de.dranovia.ws.conn.phrs.phrmanagementservice.v1.ActivateAccount;
import de.dranovia.ws.conn.phrs.phrmanagementservice.v1.ActivateAccountResponse;
import de.dranovia.ws.conn.phrs.phrmanagementservice.v1.GetAuthorizationList;
import de.dranovia.ws.conn.phrs.phrmanagementservice.v1.GetAuthorizationListResponse;
import de.dranovia.ws.conn.phrs.phrmanagementservice.v1.GetHomeCommunityID;
import de.dranovia.ws.conn.phrs.phrmanagementservice.v1.GetHomeCommunityIDResponse;
import de.dranovia.ws.conn.phrs.phrmanagementservice.v1.RequestFacilityAuthorization;
import de.dranovia.ws.conn.phrs.phrmanagementservice.v1.RequestFacilityAuthorizationResponse;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import oasis.names.tc.dss._1_0.core.schema.ObjectFactory;

/**
 * The proxy binds to the WSDL port type through this name and namespace. They are the values that
 * getPort pairs with the PHRManagementServicePort QName, so they must stay consistent with that
 * service.
 */
@WebService(targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/WSDL/v1.2", name = "PHRManagementServicePortType")
@XmlSeeAlso({
    // Listing the factory of each schema package lets the JAXB context bind elements from those
    // packages even when no method signature names them. One example is the Error bean carried by
    // FaultMessage.
    ObjectFactory.class,
    org.w3._2000._09.xmldsig_.ObjectFactory.class,
    de.dranovia.ws.tel.error.v2.ObjectFactory.class,
    de.dranovia.ws.fa.vsdm.vsd.v5.ObjectFactory.class,
    de.dranovia.ws.conn.phrs.phrmanagementservice.v1.ObjectFactory.class,
    de.dranovia.ws.conn.connectorcontext.v2.ObjectFactory.class,
    de.dranovia.ws.conn.connectorcommon.v5.ObjectFactory.class,
    oasis.names.tc.saml._1_0.assertion.ObjectFactory.class,
    org.hl7.v3.ObjectFactory.class,
    de.dranovia.ws.fa.phr.v1.ObjectFactory.class
})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface PHRManagementServicePortType {


    /**
     * The operation returns the home community ID.
     * 
     * @param parameters
     * @return
     *     returns de.dranovia.ws.conn.phrs.phrmanagementservice.v1.GetHomeCommunityIDResponse
     */
    @WebMethod(operationName = "GetHomeCommunityID", action = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2/GetHomeCommunityID")
    @WebResult(name = "GetHomeCommunityIDResponse", targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", partName = "parameters")
    public GetHomeCommunityIDResponse getHomeCommunityID(
        @WebParam(name = "GetHomeCommunityID", targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", partName = "parameters")
        GetHomeCommunityID parameters)
    ;

    // This operation is mapped the same way as the other three. The whole
    // RequestFacilityAuthorization body element goes out, and the whole
    // RequestFacilityAuthorizationResponse element comes back. The SOAPAction sent with it is
    // taken from the action attribute above.
    @WebMethod(operationName = "RequestFacilityAuthorization", action = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2/RequestFacilityAuthorization")
    @WebResult(name = "RequestFacilityAuthorizationResponse", targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", partName = "parameters")
    public RequestFacilityAuthorizationResponse requestFacilityAuthorization(
        @WebParam(name = "RequestFacilityAuthorization", targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", partName = "parameters")
        RequestFacilityAuthorization parameters)
    ;

    /**
     * Activate an account for an insurant.
     * 
     * @param parameters
     * @return
     *     returns de.dranovia.ws.conn.phrs.phrmanagementservice.v1.ActivateAccountResponse
     */
    @WebMethod(operationName = "ActivateAccount", action = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2/ActivateAccount")
    @WebResult(name = "ActivateAccountResponse", targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", partName = "parameters")
    public ActivateAccountResponse activateAccount(
        @WebParam(name = "ActivateAccount", targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", partName = "parameter")
        ActivateAccount parameters)
    ;

    /**
     * Get a list of authorizations.
     * 
     * @param parameters
     * @return
     *     returns de.dranovia.ws.conn.phrs.phrmanagementservice.v1.GetAuthorizationListResponse
     */
    @WebMethod(operationName = "GetAuthorizationList", action = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2/GetAuthorizationList")
    @WebResult(name = "GetAuthorizationListResponse", targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", partName = "parameters")
    public GetAuthorizationListResponse getAuthorizationList(
        @WebParam(name = "GetAuthorizationList", targetNamespace = "http://ws.dranovia.de/conn/phrs/PHRManagementService/v1.2", partName = "parameters")
        GetAuthorizationList parameters)
    ;

}
