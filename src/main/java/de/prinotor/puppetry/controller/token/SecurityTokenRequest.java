/*
 * Wraps a WS-Trust RequestSecurityToken message and, at construction, pulls each element it needs
 * out of the message's untyped any list. Four lookup helpers handle the different forms an entry
 * can take: a direct object, a JAXBElement matched by declared type, a JAXBElement matched by
 * element name, or a raw DOM Element. The caller then calls validateIssue, validateRenew or
 * validateCancel, depending on the operation. Each one checks the fields that operation needs in a
 * fixed order and throws BadRequestException on the first problem, or ExpiredDataException for a
 * timestamp outside tolerance. The TbAuth ids end up in the shared base-class fields, which
 * toContextRequest later reads.
 */
package de.prinotor.puppetry.controller.token;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.oasis_open.docs.ws_sx.ws_trust._200512.CancelTargetType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.LifetimeType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RenewTargetType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RenewingType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.SecondaryParameters;
import org.oasis_open.docs.ws_sx.ws_trust._200512.UseKeyType;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlsoap.schemas.ws._2004._09.policy.AppliesTo;

/**
 * Parameter object for RequestSecurityToken messages.
 */
public class SecurityTokenRequest extends TbAuthRequest {

	/**
	 * Each validator requires RequestType to equal exactly one of these URIs, so a Renew request
	 * fails validateIssue and the reverse.
	 */
	private static final String issueNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue";
	private static final String renewNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/Renew";
	private static final String cancelNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/Cancel";

	// trust names
	private static final QName tokenTypeName = new QName(Namespaces.trustNs, "TokenType");
	private static final QName keyTypeName = new QName(Namespaces.trustNs, "KeyType");
	private static final QName requestTypeName = new QName(Namespaces.trustNs, "RequestType");

	// values
	private static final String samlTokenTypeValue = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";
	/**
	 * TokenType and KeyType may be absent; orElse then substitutes these accepted values so the
	 * checks pass, and any other present value is rejected.
	 */
	private static final String publicKeyTypeValue = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/PublicKey";

	// audiences
	private static final QName audienceName = new QName(Namespaces.samlAssertionNs, "Audience");

	// tolerances
	private static final long createdToleranceMillis = 60000;
	/**
	 * Created must be within 60000 ms (one minute) of the current time; Expires is allowed
	 * 86400000 ms (24 hours) in either direction.
	 */
	private static final long expiresToleranceMillis = 86400000;

	// ---------------------------
	// fields

	private final Optional<AppliesTo> appliesTo;
	private final Optional<LifetimeType> lifetime;
	private final Optional<SecondaryParameters> secondaryParameters;
	private final Optional<String> tokenType;
	private final Optional<String> keyType;
	private final Optional<String> requestType;
	private final Optional<RenewTargetType> renewTarget;
	private final Optional<CancelTargetType> cancelTarget;
	private final Optional<UseKeyType> useKey;
	private final Optional<RenewingType> renewing;

	// ---------------------------
	// init

	public SecurityTokenRequest(RequestSecurityTokenType message) {
      
   	// AppliesTo is matched as a direct instance in the list, while Lifetime, SecondaryParameters
   	// and the target and key types below are matched by the declared type of their JAXBElement
   	// wrapper.
   	appliesTo = findInstance(message.getAny(), AppliesTo.class);
      lifetime = findDeclaredValue(message.getAny(), LifetimeType.class);
      secondaryParameters = findDeclaredValue(message.getAny(), SecondaryParameters.class);

      // These three are matched by element QName, and their values are cast to String without a
      // runtime check.
      tokenType = findNamedValue(message.getAny(), tokenTypeName);
      keyType = findNamedValue(message.getAny(), keyTypeName);
      requestType = findNamedValue(message.getAny(), requestTypeName);

      renewTarget = findDeclaredValue(message.getAny(), RenewTargetType.class);
      cancelTarget = findDeclaredValue(message.getAny(), CancelTargetType.class);
      useKey = findDeclaredValue(message.getAny(), UseKeyType.class);
      renewing = findDeclaredValue(message.getAny(), RenewingType.class);
      
	  // The TbAuth ids arrive as raw DOM elements; their text content becomes the id, and an
	  // absent element leaves the id empty.
	  mandantId = findDomElement(message.getAny(), mandantIdName).map(Node::getTextContent);
      clientSystemId = findDomElement(message.getAny(), clientSystemIdName).map(Node::getTextContent);
      workplaceId = findDomElement(message.getAny(), workplaceIdName).map(Node::getTextContent);
      iccsn = findDomElement(message.getAny(), iccsnName).map(Node::getTextContent);
	}
	
	// ---------------------------
	// methods

	public void validateIssue() {
		// body checks
		var appliesToValue = appliesTo
				.orElseThrow(() -> new BadRequestException("Element 'AppliesTo' is missing"));
		// Audience only has to be present as a DOM element among AppliesTo's children; the mapped
		// string is discarded.
		findDomElement(appliesToValue.getAny(), audienceName).map(e -> e.toString())
				.orElseThrow(() -> new BadRequestException("Element 'Audience' is missing"));

		var lifetimeValue = lifetime.orElseThrow(() -> new BadRequestException("Element 'Lifetime' is missing"));
		// Created is mandatory on issue, and a missing Created element throws before any timestamp
		// parsing happens.
		checkTimestamp("Created", Optional.ofNullable(lifetimeValue.getCreated())
				.orElseThrow(() -> new BadRequestException("Element 'Created' is missing")).getValue(),
				createdToleranceMillis);
		// Expires is optional, but if present it must still fall within the one-day tolerance.
		if (lifetimeValue.getExpires() != null) {
			checkTimestamp("Expires", lifetimeValue.getExpires().getValue(), expiresToleranceMillis);
		}

		if (!tokenType.orElse(samlTokenTypeValue).equals(samlTokenTypeValue)) {
         throw new BadRequestException("Element 'TokenType' has an invalid value");
		}
		if (!keyType.orElse(publicKeyTypeValue).equals(publicKeyTypeValue)) {
         throw new BadRequestException("Element 'KeyType' has an invalid value");
      }
      // RequestType is the only one of the three type elements that is mandatory.
      if (!requestType
            .orElseThrow(() -> new BadRequestException("Element 'RequestType' is missing"))
						.equals(issueNamespace)) {
			throw new BadRequestException("Element 'RequestType' has an invalid value");
      }
		// Only the presence of UseKey is checked.
		var useKeyValue = useKey.orElseThrow(() -> new BadRequestException("Element 'UseKey' is missing"));

		// extended
		mandantId.orElseThrow(() -> new BadRequestException("Element 'mandantId' is missing"));
		// All four ids are required on issue, unlike renew, which does not check iccsn.
		clientSystemId.orElseThrow(() -> new BadRequestException("Element 'clientSystemId' is missing"));
		workplaceId.orElseThrow(() -> new BadRequestException("Element 'workplaceId' is missing"));
		iccsn.orElseThrow(() -> new BadRequestException("Element 'iccsn' is missing"));
	}

	/**
	 * On renew, Lifetime and each of its timestamps are optional; a timestamp is only
	 * range-checked when it is present.
	 */
	public void validateRenew() {
		if (lifetime.isPresent()) {
			var lifetimeValue = lifetime.get();
			if (lifetimeValue.getCreated() != null) {
				checkTimestamp("Created", lifetimeValue.getCreated().getValue(), createdToleranceMillis);
			}
			if (lifetimeValue.getExpires() != null) {
				checkTimestamp("Expires", lifetimeValue.getExpires().getValue(), expiresToleranceMillis);
			}
		}

		// KeyType is not consulted on renew.
		if (!tokenType.orElse(samlTokenTypeValue).equals(samlTokenTypeValue)) {
         throw new BadRequestException("Element 'TokenType' has an invalid value");
		}
      if (!requestType
            .orElseThrow(() -> new BadRequestException("Element 'RequestType' is missing"))
						.equals(renewNamespace)) {
			throw new BadRequestException("Element 'RequestType' has an invalid value");
      }
		// Only the presence of RenewTarget is checked.
		var renewTargetValue = renewTarget.orElseThrow(() -> new BadRequestException("Element 'RenewTarget' is missing"));

		// extended
		mandantId.orElseThrow(() -> new BadRequestException("Element 'mandantId' is missing"));
		clientSystemId.orElseThrow(() -> new BadRequestException("Element 'clientSystemId' is missing"));
		workplaceId.orElseThrow(() -> new BadRequestException("Element 'workplaceId' is missing"));
	}

	/**
	 * Cancel checks only RequestType and CancelTarget; lifetime, token type and the TbAuth ids are
	 * not consulted.
	 */
	public void validateCancel() {
      if (!requestType
            .orElseThrow(() -> new BadRequestException("Element 'RequestType' is missing"))
						.equals(cancelNamespace)) {
			throw new BadRequestException("Element 'RequestType' has an invalid value");
      }
		var cancelTargetValue = cancelTarget.orElseThrow(() -> new BadRequestException("Element 'CancelTarget' is missing"));
	}

	/**
	 * Returns the value of the first JAXBElement whose declared type equals cls exactly, so a
	 * wrapper declared with a subtype does not match. A null list gives an empty Optional.
	 */
	private <T> Optional<T> findDeclaredValue(List<Object> values, Class<T> cls) {
		if (values == null) {
			return Optional.empty();
		} else {
			return values.stream().filter(v -> JAXBElement.class.isInstance(v)).map(jaxbElement -> (JAXBElement<?>) jaxbElement)
					.filter(jaxbElement -> cls.equals(jaxbElement.getDeclaredType())).map(JAXBElement::getValue)
					.map(value -> cls.cast(value)).findFirst();
		}
	}

	/**
	 * Returns the value of the first JAXBElement whose element QName equals name; the cast to T is
	 * unchecked. A null list gives an empty Optional.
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
    * Considers only DOM Element entries and compares namespace URI plus local name, so a prefix
    * difference does not matter but a wrong namespace does. The first match wins.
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

	/**
	 * Returns the first entry that is an instance of cls, subclasses included.
	 */
	private <T> Optional<T> findInstance(List<Object> values, Class<T> cls) {
      if (values == null) {
         return Optional.empty();
      } else {
         return values.stream().filter(v -> cls.isInstance(v)).map(o -> cls.cast(o))
               .findFirst();
      }
   }
   
}
