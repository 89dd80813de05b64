package de.prinotor.puppetry.controller.token;

import javax.xml.namespace.QName;
import javax.xml.ws.WebFault;

/**
 * A faulty request was sent to a TOKEN endpoint.
 */
@WebFault(name = "BadRequest", targetNamespace = Namespaces.trustNs)
public class BadRequestException extends TrustException {

	private static final long serialVersionUID = -3381583070823152995L;

	public BadRequestException(String msg) {
		// The fault QName matches the @WebFault name and namespace above.
		super(msg, new QName(Namespaces.trustNs, "BadRequest"));
	}
}
