package de.prinotor.puppetry.connector.soap;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.xml.SoapMessages;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basisklasse fuer alle SOAPHandler
 */

public abstract class AbstractSoapHandler implements SOAPHandler {

	/**
	 * Der LOGGER.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(AbstractSoapHandler.class);

	/* (non-Javadoc)
	 * @see javax.xml.ws.handler.Handler#getHeaders()
	 */
	@Override
	public @NonNull Set<QName> getHeaders() {
		// The empty set declares that this handler understands no SOAP header blocks.
		return Collections.emptySet();
	}

	/**
	 * Methode, die bei inbound- und outbound SOAP-Messages aufgerufen wird.
	 * Abgeleitete Klassen die diese Methode benoetigen, koennen sie ueberschreiben.
	 *
	 * @param context der Context
	 * @return true, wenn die Nachricht akzeptiert wird, sonst false
	 */
	public boolean processMessage(@NonNull final SOAPMessageContext context) {
		// Returning true lets the handler chain go on. A subclass returns false to stop normal
		// processing.
		return true;
	}

	/**
	 * Methode, die bei SOAP-Fehlern aufgerufen wird. Abgeleitete Klassen, die
	 * diese Methode benoetigen, koennen sie entsprechend ueberschreiben.
	 *
	 * @param context der Context
	 * @return true, wenn die Nachricht akzeptiert wird, sonst false
	 */
	public boolean processFault(@NonNull final SOAPMessageContext context) {
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.xml.ws.handler.Handler#close(javax.xml.ws.handler.MessageContext)
	 */
	@Override
	public void close(@NonNull final MessageContext context) {
		// do nothing
	}
	
	/**
	 * Serialisiert eine SOAPMessage in einen String
	 * 
	 * @param message Die SOAPMessage
	 * @return Serialisierte Repräsentation der SOAPMessage 
	 */
	protected static final String serialize(final SOAPMessage message) {
		return SoapMessages.asString(message);
	}
	
	/**
	 * Entfernt Namespace-Deklarationen der Elemente im soap:Fault/detail
	 * 
	 * @param context Der Context
	 */
	protected void removeFaultNamespaces(final SOAPMessageContext context) {
		// Each missing part (message, body, fault, detail) ends the method without change. A
		// SOAPException is only logged, never rethrown.
		final SOAPMessage message = context.getMessage();
		
		if(message == null) {
			return;
		}
		
		final SOAPBody body;
		try {
			body = message.getSOAPBody();
		} catch (final SOAPException e) {
			logger.error("Fehler bei Extraktion des SOAP Body", e);
			return;
		}
		
		if(body == null) {
			return;
		}
		
		// A body without a fault is left untouched, so this does nothing on ordinary responses.
		final SOAPFault fault = body.getFault();
		
		if(fault == null) {
			return;
		}
		
		final Detail detail = fault.getDetail();
		
		if(detail == null) {
			return;
		}
		
		// auf redundante Namespace-Deklaration testen ...
		detail.removeAttributeNS(
				"http://www.w3.org/2000/xmlns/", /* XML-Namespace-Namespace */
				"xmlns" /* Local Part bzw. Prefix */);

		// ... falls nicht bereits oben passiert, Namespace-Deklarationen entfernen
		final Iterator namespacePrefixes = detail.getNamespacePrefixes();
		// The prefixes are copied into a set first, so declarations are not removed while the
		// iterator over them is still in use.
		final Set<String> prefixes = new HashSet<>();
		while (namespacePrefixes.hasNext()) {
			prefixes.add(namespacePrefixes.next().toString());
		}
		
		// Only declarations on the detail element itself are removed. Its child elements keep
		// their own.
		for(final String prefix: prefixes) {
			detail.removeNamespaceDeclaration(prefix);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.ws.handler.Handler#handleFault(javax.xml.ws.handler.MessageContext)
	 */
	@Override
	public boolean handleFault(@NonNull final MessageContext messageContext) {
		// The cast expects the runtime to pass a SOAPMessageContext to a SOAPHandler. Any other
		// context type throws ClassCastException.
		return processFault((SOAPMessageContext) messageContext);
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.ws.handler.Handler#handleMessage(javax.xml.ws.handler.MessageContext)
	 */
	@Override
	public boolean handleMessage(@NonNull final MessageContext messageContext) {
		return processMessage((SOAPMessageContext) messageContext);
	}	
}
