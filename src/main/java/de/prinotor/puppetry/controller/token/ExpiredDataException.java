package de.prinotor.puppetry.controller.token;

import javax.xml.namespace.QName;
import javax.xml.ws.WebFault;

/**
 * A timestamp was passed that is out of the tolerated bounds.
 */
@WebFault(name = "ExpiredData", targetNamespace = Namespaces.trustNs)
public class ExpiredDataException extends TrustException {

	private static final long serialVersionUID = -3381583070823152995L;

	public ExpiredDataException(String msg) {
		// Thrown by checkTimestamp when a value lies outside its tolerance; the QName matches
		// @WebFault.
		super(msg, new QName(Namespaces.trustNs, "ExpiredData"));
	}
}
