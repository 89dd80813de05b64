/*
 * Captures each SOAP exchange as a pair of serialized strings for the call log. The inbound
 * request is serialized and parked in a thread-local. The outbound response or fault then reads
 * and clears it, and both strings go into the current CallContext or, when there is none, into a
 * newly registered one. The pairing needs request and response to be handled on the same thread;
 * otherwise the stored request is null.
 */
package de.prinotor.puppetry.connector.soap;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.PuppetryController;

import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Title: CallContextSoapHandler </p>
 * <p>
 * Description: SOAP-Handler, der sowohl SOAP-Requests, als auch SOAP-Responses
 * innerhalb des CallContexts abspeichert.
 * </p>
 */

public class CallContextSoapHandler extends AbstractSoapHandler {

	/**
	 * Der LOGGER.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(CallContextSoapHandler.class);

	/**
	 * Zwischenspeicher fuer den serialisierten Request des aktuellen Threads.
	 */
	private static ThreadLocal<String> requestHolder = new ThreadLocal<String>();

	/**
	 * Used only to reach the call log controller when no CallContext is current.
	 */
	private final PuppetryController controller;

	public CallContextSoapHandler(final PuppetryController puppetryController) {
		this.controller = puppetryController;
	}

	/* (non-Javadoc)
	 * @see de.prinotor.puppetry.connector.soap.AbstractSoapHandler#processMessage(javax.xml.ws.handler.soap.SOAPMessageContext)
	 */
	@Override
	public boolean processMessage(@NonNull final SOAPMessageContext context) {
		try {
			// A missing outbound property makes the unboxing throw. Like any runtime failure here,
			// it is only logged, and the method still returns true so the message continues
			// through the handler chain.
			if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {

				// Outbound: Store Response.
				storeCallContext(context);
			} else {

				// Inbound: Request zwischenspeichern.
				requestHolder.set(serialize(context.getMessage()));
			}
		} catch (final RuntimeException e) {
			logger.error("Unable to store SOAP-Request/SOAP-Reponse in CallContext.", e);
		}

		return true;
	}

	private void storeCallContext(@NonNull final SOAPMessageContext context) {
		final String request = requestHolder.get();
		// Cleared right after reading so that a later exchange on the same thread cannot pick up
		// this request.
		requestHolder.remove();
		final String response = serialize(context.getMessage());

		final CallContext cc = CallContext.current();
		if (cc != null) {
			cc.setRequest(request);
			logger.debug("Stored SOAP-Request in CallContext [rid={}].", cc.getRequestId());
			cc.setResponse(response);
			logger.debug("Stored SOAP-Response in CallContext [rid={}].", cc.getRequestId());
		} else {
			final CallContext ncc = new CallContext(request , response);
			controller.getCallLogController().register(ncc);
		}
	}
	
	/* (non-Javadoc)
	 * @see de.prinotor.puppetry.connector.soap.AbstractSoapHandler#processFault(javax.xml.ws.handler.soap.SOAPMessageContext)
	 */
	@Override
	public boolean processFault(@NonNull final SOAPMessageContext context) {
		try {
			// The fault is stored before its detail namespaces are stripped, so the call log keeps
			// the message as it was before removeFaultNamespaces changes it.
			storeCallContext(context);
			removeFaultNamespaces(context);
		} catch (final RuntimeException e) {
			logger.error("Unable to store SOAP-Request/SOAP-Reponse in CallContext.", e);
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see javax.xml.ws.handler.Handler#handleFault(javax.xml.ws.handler.MessageContext)
	 */
	@Override
	public boolean handleFault(@NonNull final MessageContext messageContext) {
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
