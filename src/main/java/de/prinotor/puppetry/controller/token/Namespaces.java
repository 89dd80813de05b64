/*
 * Holds the XML namespace URIs used in SOAP and WS-Trust messages as compile-time string
 * constants, so they can also appear in annotation values such as the @WebFault target namespace;
 * the enum has no constants, so it is never instantiated.
 */
package de.prinotor.puppetry.controller.token;

/**
 * Container for namespaces used during SOAP communication.
 */
public enum Namespaces {
   /**
    * The lone semicolon ends an empty constant list, which lets the static fields below follow.
    */
   ; // uninitiated enum

   public static final String addressingNs = "http://www.w3.org/2005/08/addressing";
   public static final String trustNs = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
   public static final String policyNs = "http://www.w3.org/ns/ws-policy";
   public static final String secextNs = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
   public static final String utilityNs = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
   /**
    * Qualifies the extended mandantId, clientSystemId, workplaceId and iccsn elements in
    * TbAuthRequest and the fault names built from connector error codes in TrustException.
    */
   public static final String tbauthNs = "http://ws.dranovia.de/conn/tbauth/201612";
   public static final String soapEnvelopeNs = "http://schemas.xmlsoap.org/soap/envelope/";
   public static final String samlAssertionNs = "urn:oasis:names:tc:SAML:2.0:assertion";

}
