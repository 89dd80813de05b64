/*
 * Checks an issue request authenticated by a SAML Assertion carried in the SOAP Security header
 * instead of by lifetime and key elements in the body. The constructor keeps the header element as
 * given and reads only RequestType and the TbAuth ids from the body's any list into base-class
 * fields. validateIssue then checks the header first, then the body, then the ids, and throws
 * BadRequestException on the first failure.
 */
package de.prinotor.puppetry.controller.token;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapIssueRequest extends TbAuthRequest {

	private static final String issueNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue";

	// trust names
	private static final QName requestTypeName = new QName(Namespaces.trustNs, "RequestType");

	// saml names
	private static final QName assertionName = new QName(Namespaces.samlAssertionNs, "Assertion");

	// ---------------------------
	// fields
	
	private final Optional<Element> securityHeader;
	/**
	 * The request type is matched by element name, just as in SecurityTokenRequest.
	 */
	private final Optional<String> requestType;

	// ---------------------------
	// init

	public SoapIssueRequest(Optional<Element> securityHeader, RequestSecurityTokenType message) {
		this.securityHeader = securityHeader;
		
      requestType = findNamedValue(message.getAny(), requestTypeName);

		// A missing id element leaves its Optional empty; validateIssue decides which ids are
		// mandatory.
		mandantId = findDomElement(message.getAny(), mandantIdName).map(Node::getTextContent);
		workplaceId = findDomElement(message.getAny(), workplaceIdName).map(Node::getTextContent);
		clientSystemId = findDomElement(message.getAny(), clientSystemIdName).map(Node::getTextContent);
		iccsn = findDomElement(message.getAny(), iccsnName).map(Node::getTextContent);
	}

	// ---------------------------
	// methods

	public void validateIssue() {
		// header
		requireAssertion();

		// body
		if (!requestType.orElseThrow(() -> new BadRequestException("Element 'RequestType' is missing"))
				.equals(issueNamespace)) {
			throw new BadRequestException("Element 'RequestType' has an invalid value");
		}

		// extension
		mandantId.orElseThrow(() -> new BadRequestException("Element 'mandantId' is missing"));
		// workplaceId may be absent here, whereas SecurityTokenRequest.validateIssue requires it.
		clientSystemId.orElseThrow(() -> new BadRequestException("Element 'clientSystemId' is missing"));
		// workplaceId is optional
		iccsn.orElseThrow(() -> new BadRequestException("Element 'iccsn' is missing"));
	}

	/**
	 * Throws if the Security header is absent, or if none of its direct child elements is a SAML
	 * 2.0 Assertion; only the presence of the Assertion is checked.
	 */
	private void requireAssertion() {
		var security = securityHeader.orElseThrow(() -> new BadRequestException("Element 'Security' is missing in soap header"));
		NodeList children = security.getChildNodes();

		Node assertionNode = null;
		for (int i = 0; i < children.getLength(); i++) {
			var child = children.item(i);
			// Text, whitespace and comment nodes between header children are skipped, so only
			// elements are compared.
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// The match uses namespace URI plus local name, so any prefix on the Assertion element
			// is accepted.
			var name = new QName(child.getNamespaceURI(), child.getLocalName());
			if (assertionName.equals(name)) {
				assertionNode = child;
				break;
			}
		}

		if (assertionNode == null) {
			throw new BadRequestException("Element 'Assertion' is missing in soap header");
		}
	}

	/**
	 * Picks the first JAXBElement whose QName matches and casts its value without a runtime check;
	 * a null list gives empty.
	 */
	private <T> Optional<T> findNamedValue(List<Object> values, QName name) {
		if (values == null) {
			return Optional.empty();
		} else {
			return values.stream().filter(v -> JAXBElement.class.isInstance(v)).map(jaxbElement -> (JAXBElement<?>) jaxbElement)
					.filter(jaxbElement -> name.equals(jaxbElement.getName())).map(JAXBElement::getValue)
					.map(value -> (T) value).findFirst();
		}
	}

   /**
    * Matches only DOM Element entries by namespace and local name, returning the first hit or
    * empty for a null list.
    */
   private Optional<Element> findDomElement(List<Object> values, QName name) {
      if (values == null) {
         return Optional.empty();
      } else {
         return values.stream().filter(v -> Element.class.isInstance(v)).map(o -> (Element) o)
               .filter(el -> name.equals(new QName(el.getNamespaceURI(), el.getLocalName())))
               .findFirst();
      }
   }
}
