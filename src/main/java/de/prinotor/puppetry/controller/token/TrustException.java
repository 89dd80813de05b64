/*
 * A runtime exception that carries the QName of the SOAP fault to report. Its subclasses pass
 * WS-Trust fault names, and connector failures are mapped to a TbAuth-namespace name built from
 * their numeric error code.
 */
package de.prinotor.puppetry.controller.token;

import de.prinotor.puppetry.domain.ConnectorException;

import javax.xml.namespace.QName;

/**
 * Exceptions as part of TOKEN endpoints.
 */
public class TrustException extends RuntimeException {

   public static final QName soapActionName = new QName("RequestSecurityTokenException", "soapAction");

   private static final long serialVersionUID = 5277763696258956025L;

   private final QName faultName;

   public TrustException(ConnectorException ex) {
      super(ex.getMessage());
      // The local part is the decimal error code; for example, code 4001 gives {tbauth
      // namespace}4001.
      faultName = new QName(Namespaces.tbauthNs, Integer.toString(ex.getError().getCode()));
   }

   public TrustException(String msg, QName faultName) {
      super(msg);
      this.faultName = faultName;
   }

   public QName getFaultName() {
      return faultName;
   }
}
