package de.dranovia.ws.conn.phrs.phrmanagementservice.v1;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.dranovia.ws.conn.phrs.phrmanagementservice.v1 package. 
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
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.dranovia.ws.conn.phrs.phrmanagementservice.v1
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RequestFacilityAuthorization }
     * 
     */
    public RequestFacilityAuthorization createRequestFacilityAuthorization() {
        // Each factory method returns a new instance with no fields set and no defaults filled in.
        return new RequestFacilityAuthorization();
    }

    /**
     * Create an instance of {@link GetAuthorizationListResponse }
     * 
     */
    public GetAuthorizationListResponse createGetAuthorizationListResponse() {
        // The response comes without an AuthorizationList, so set one before marshalling to
        // satisfy the required element.
        return new GetAuthorizationListResponse();
    }

    /**
     * Create an instance of {@link GetAuthorizationListResponse.AuthorizationList }
     * 
     */
    public GetAuthorizationListResponse.AuthorizationList createGetAuthorizationListResponseAuthorizationList() {
        // Returns an empty wrapper whose entry list is created on the first call to
        // getAuthorizationEntry.
        return new GetAuthorizationListResponse.AuthorizationList();
    }

    /**
     * Create an instance of {@link ActivateAccount }
     * 
     */
    public ActivateAccount createActivateAccount() {
        return new ActivateAccount();
    }

    /**
     * Create an instance of {@link ActivateAccountResponse }
     * 
     */
    public ActivateAccountResponse createActivateAccountResponse() {
        return new ActivateAccountResponse();
    }

    /**
     * Create an instance of {@link AuthorizationConfigurationType }
     * 
     */
    public AuthorizationConfigurationType createAuthorizationConfigurationType() {
        return new AuthorizationConfigurationType();
    }

    /**
     * Create an instance of {@link RequestFacilityAuthorization.InsurantName }
     * 
     */
    public RequestFacilityAuthorization.InsurantName createRequestFacilityAuthorizationInsurantName() {
        return new RequestFacilityAuthorization.InsurantName();
    }

    /**
     * Create an instance of {@link RequestFacilityAuthorizationResponse }
     * 
     */
    public RequestFacilityAuthorizationResponse createRequestFacilityAuthorizationResponse() {
        return new RequestFacilityAuthorizationResponse();
    }

    /**
     * Create an instance of {@link GetHomeCommunityID }
     * 
     */
    public GetHomeCommunityID createGetHomeCommunityID() {
        return new GetHomeCommunityID();
    }

    /**
     * Create an instance of {@link GetHomeCommunityIDResponse }
     * 
     */
    public GetHomeCommunityIDResponse createGetHomeCommunityIDResponse() {
        return new GetHomeCommunityIDResponse();
    }

    /**
     * Create an instance of {@link GetAuthorizationList }
     * 
     */
    public GetAuthorizationList createGetAuthorizationList() {
        return new GetAuthorizationList();
    }

    /**
     * Create an instance of {@link GetAuthorizationListResponse.AuthorizationList.AuthorizationEntry }
     * 
     */
    public GetAuthorizationListResponse.AuthorizationList.AuthorizationEntry createGetAuthorizationListResponseAuthorizationListAuthorizationEntry() {
        // The entry comes back with recordIdentifier and validTo both null, although the schema
        // requires both.
        return new GetAuthorizationListResponse.AuthorizationList.AuthorizationEntry();
    }

}
