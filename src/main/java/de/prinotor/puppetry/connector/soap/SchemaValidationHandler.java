/*
 * Validates each inbound SOAP message against an XML schema and logs inbound, outbound and fault
 * messages with the SOAP marker. The schema is compiled once in the constructor and shared, and
 * every request gets its own Validator from it. A request that is empty or fails validation has
 * its body's fault replaced by a new Client fault and is answered by throwing a
 * SOAPFaultException. That fault's detail carries an Error element built from the configured
 * ConError. Outbound and fault messages are only logged, and fault messages also have their detail
 * namespaces removed; runtime errors while doing so are caught and logged.
 */
package de.prinotor.puppetry.connector.soap;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.log.LoggingMarker;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Serialisiert SOAP Nachrichten in einen String und loggt diesen auf DEBUG-Ebene
 * mit dem Marker {@code LoggingMarker.SOAP}
 */
public class SchemaValidationHandler extends AbstractSoapHandler {

	/**
	 * Der LOGGER.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SchemaValidationHandler.class);

	private final Schema schema;

	private final String schemaLocation;

	/**
	 * Stays null when the File constructor is used. It feeds the Error element placed in the
	 * validation fault detail.
	 */
	private ConError connectionError;

	/**
	 * Exact keys looked up in the HTTP request header map for debug logging; a header stored under
	 * a different spelling logs as "null".
	 */
	private static final String[] HEADER_NAMES = {"Soapaction", "Content-type" };

	@SneakyThrows
	public SchemaValidationHandler(final URL schemaUrl, final ConError connectionError) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(schemaUrl);
		this.schemaLocation = schemaUrl.toString();
        // Schema compilation errors are checked exceptions that @SneakyThrows rethrows from the
        // constructor, so an unusable schema makes construction fail.
        schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
                schemaUrl);
		this.connectionError = connectionError;
	}

	@SneakyThrows
	public SchemaValidationHandler(final File schemaFile) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(schemaFile);
		this.schemaLocation = schemaFile.getAbsolutePath();
        schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaFile);
	}


	/* (non-Javadoc)
	 * @see de.prinotor.puppetry.connector.soap.AbstractSoapHandler#processMessage(javax.xml.ws.handler.soap.SOAPMessageContext)
	 */
	@Override
	public boolean processMessage(final SOAPMessageContext context) {
        final Boolean outboundProperty = (Boolean) 
        		context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        final QName operationName = 
        		(QName) context.get(MessageContext.WSDL_OPERATION);
		
	    // Outbound messages are only logged. Inbound validation either returns normally or throws
	    // a SOAPFaultException, so for inbound messages true is reached only when validation
	    // passed.
	    if (outboundProperty) {
	        try {
	        	logger.debug(LoggingMarker.SOAP, 
	        			"SOAP-Response-Message [{}]: \n{}",
	        			operationName.getLocalPart(),
	        			serialize(context.getMessage()));
	        } catch (final RuntimeException e) {
	            logger.trace("Fehler beim Logging des SOAP-Response-Message", e);
	        }
	    } else {
	    	validateRequest(context, operationName);
	    }

		return true;
	}

	private void validateRequest(final SOAPMessageContext context, final QName operationName) {

		// Headers are logged only if the context supplies a map; otherwise the method goes
		// straight to serializing and validating the message.
		if(context.get(MessageContext.HTTP_REQUEST_HEADERS) instanceof Map<?,?>) {

			@SuppressWarnings("unchecked") final Map<String, List<String>> headers =
					(Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);

 			for (final String name : HEADER_NAMES) {
				final String value = Objects.toString(headers.get(name));
				logger.debug(LoggingMarker.SOAP, "HTTP-Header '{}' hat den Wert {}", name, value);
			}
		}

		// The string from serialize is both logged and validated, so the schema is checked against
		// this text rather than the DOM.
		final String request = serialize(context.getMessage());
        logger.debug(LoggingMarker.SOAP, "SOAP-Request-Message [{}]: \n{}",
                operationName.getLocalPart(), request);

		logger.debug("Versuche eingehende SOAP Nachricht gegen Schema " +
				"unter {} zu validieren", this.schemaLocation);

		// An empty serialization cannot be validated, so it is rejected with the same kind of
		// fault as an invalid message.
		if (request.isEmpty()) {
			final String errorMessage = "Kein zu validierender Inhalt";
			throw new SOAPFaultException(createValidationFault(context, errorMessage));
		}

		try {
			/*
			 * Create thread safe validator.
			 */
			final Validator validator = schema.newValidator();
			// Empty strings allow no protocol for external DTDs and schemas, so validation can
			// only use the already compiled schema.
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			validator.validate(new StreamSource(new StringReader(request)));

			logger.debug("Eingehende SOAP Nachricht konform zu Schema " +
					"unter {}", this.schemaLocation);

			/*
			 * Nachricht ist valide, die Verarbeitung wird normal fortgesetzt.
			 */
		} catch (final SAXException saxe) {
			// SAXException means the content broke the schema, and IOException means the string
			// could not be read. Both become a fault whose text carries the parser's message.
			final String errorMessage = String.format("Nachricht nicht schemakonform: %s", saxe.getLocalizedMessage());
			logger.error(errorMessage, saxe);
			throw new SOAPFaultException(createValidationFault(context, errorMessage));
		} catch (final IOException ioe) {
			final String errorMessage = String.format("Nachricht nicht lesbar: %s", ioe.getLocalizedMessage());
			logger.error(errorMessage, ioe);
			throw new SOAPFaultException(createValidationFault(context, errorMessage));
		}
	}

	/**
	 * Builds the fault in two stages. buildFault sets the fault string and the Client code, then a
	 * detail with a marshalled Error element is added. If marshalling fails, buildFault runs
	 * again, which removes the partly built fault and returns a plain one without detail. If SOAP
	 * building fails, null is returned.
	 */
	protected SOAPFault createValidationFault(final SOAPMessageContext context, final String errorMessage) {
		SOAPFault fault;
		try {
			fault = buildFault(context, errorMessage);
			try {
				final Detail detail = fault.addDetail();
				final de.dranovia.ws.tel.error.v2.Error e = ErrorStatusFactory
						.errorFromConError(connectionError);

				final QName faultDetailQname = new QName("http://ws.dranovia.de/tel/error/v2.0", "Error");
				final JAXBElement<de.dranovia.ws.tel.error.v2.Error> faultDetail = new JAXBElement<>(
						faultDetailQname, de.dranovia.ws.tel.error.v2.Error.class, e);

				Marshaller marshaller = ErrorStatusFactory.createJaxbContext().createMarshaller();
				marshaller.marshal(faultDetail, detail);
			} catch (JAXBException ex) {
				logger.error("Could not create dranovia SOAP Fault", ex);
				return buildFault(context, errorMessage);
			}
		} catch (SOAPException ex1) {
			logger.error("Probleme bei der Erstellung eines Validation-SOAPFaults", ex1);
			fault = null;
		}
		return fault;
	}

	/**
	 * Creates a SOAP Fault element on the basis of given parameters.
	 * An existing fault in the body is removed, and a new fault is created.
	 *
	 *
	 * @param context The MessageContext instance.
	 * @param t The fault string.
	 */
    public SOAPFault buildFault(
    		final SOAPMessageContext context, final String t) throws SOAPException {

        // Changes the message held by the context in place. Only one fault is kept: any existing
        // one is removed before the new one is added.
        final SOAPBody body = context.getMessage().getSOAPBody();
        if(body.getFault() != null) {
            // clean the old fault before adding a new one
            body.removeChild(body.getFault());
        }

        final SOAPFault newFault = body.addFault();
        newFault.setFaultString(t);
        // The Client code in the SOAP 1.1 envelope namespace marks the sender's message as the
        // cause of the fault.
        newFault.setFaultCode(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"));

        return newFault;
    }
	/* (non-Javadoc)
	 * @see de.prinotor.puppetry.connector.soap.AbstractSoapHandler#processFault(javax.xml.ws.handler.soap.SOAPMessageContext)
	 */
	@Override
	public boolean processFault(final SOAPMessageContext context) {
        try {
            final QName operationName =
            		(QName) context.get(MessageContext.WSDL_OPERATION);

            logger.debug(LoggingMarker.SOAP, "SOAP-Fault-Message [{}]: \n{}",
            		operationName.getLocalPart(), serialize(context.getMessage()));

            // Namespaces are removed after logging, so the log shows the fault detail as it
            // reached this handler.
            removeFaultNamespaces(context);
        } catch (final RuntimeException e) {
            logger.error("An exception was thrown while logging a SOAP fault!", e);
        }

		return true;
	}

    /* (non-Javadoc)
     * @see javax.xml.ws.handler.Handler#close(javax.xml.ws.handler.MessageContext)
     */
    @Override
    public void close(final MessageContext context) {}

    /* (non-Javadoc)
     * @see javax.xml.ws.handler.Handler#getHeaders()
     */
    @Override
    public Set<QName> getHeaders() {
        return Collections.emptySet();
    }

	/* (non-Javadoc)
	 * @see javax.xml.ws.handler.Handler#handleFault(javax.xml.ws.handler.MessageContext)
	 */
	@Override
	public boolean handleFault(final MessageContext messageContext) {
		return processFault((SOAPMessageContext) messageContext);
	}

	/* (non-Javadoc)
	 * @see javax.xml.ws.handler.Handler#handleMessage(javax.xml.ws.handler.MessageContext)
	 */
	@Override
	public boolean handleMessage(final MessageContext messageContext) {
		return processMessage((SOAPMessageContext) messageContext);
	}


}
