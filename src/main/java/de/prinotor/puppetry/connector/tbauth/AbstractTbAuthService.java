/*
 * Shared base for the token-based authentication endpoints. It fixes the service description and
 * version, and gives subclasses helpers to call while they handle a request. Each subclass
 * supplies the JAX-WS message context through getMessageContext. fetchHeader reads SOAP headers
 * from that context, and checkSoapHeaderExistence turns a missing header into a
 * BadRequestException. validateContext passes the caller's mandant, client system, workplace, user
 * and first card handle to a ContextValidator. toSoapFault maps any exception onto a
 * TrustException-based SOAP fault for the response.
 */
package de.prinotor.puppetry.connector.tbauth;

import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.HeaderList;
import com.sun.xml.ws.message.DOMHeader;

import de.prinotor.puppetry.connector.AbstractConnectorService;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.token.BadRequestException;
import de.prinotor.puppetry.controller.token.TrustException;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.util.Optional;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.handler.MessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Abstract super class for all TBAuth services.
 */
public abstract class AbstractTbAuthService extends AbstractConnectorService {

    /**
     * Security is in the WS-Security secext namespace, while Timestamp and Created are in the
     * utility namespace, so the nested lookups must use these two different URIs. The addressing
     * names use the WS-Addressing 2005/08 namespace.
     */
    protected static final QName HEADER_SECURITY = new QName(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
    protected static final QName HEADER_SECURITY_TIMESTAMP = new QName(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Timestamp");
    protected static final QName HEADER_SECURITY_TIMESTAMP_CREATED = new QName(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Created");
    protected static final QName HEADER_WSA_ACTION = new QName("http://www.w3.org/2005/08/addressing", "Action");
    protected static final QName HEADER_WSA_MESSAGE_ID = new QName("http://www.w3.org/2005/08/addressing", "MessageID");
    protected static final QName HEADER_WSA_TO = new QName("http://www.w3.org/2005/08/addressing", "To");
    protected static final QName HEADER_WSA_REPLY_TO = new QName("http://www.w3.org/2005/08/addressing", "ReplyTo");

    /**
     * Used only by toSoapFault, to log exceptions that are neither a TrustException nor a
     * ConnectorException.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractTbAuthService.class);

    /**
     * Defines a new TBAuth service.
     *
     * @param controller
     *            The controller object to use.
     */
    public AbstractTbAuthService(PuppetryController controller) {
        super(controller);
    }

    // ASSORTED

    @Override
    public String getAbstract() {
        return "Dienst f\u00fcr tokenbasierten Authentisierung";
    }

    @Override
    public Version getVersion() {
        // Fixed at 1.0.0 for every subclass that does not override it.
        return new Version(1, 0, 0);
    }

    // HELPER

    /**
     * Validates the context for the given call context and TBAuth request params.
     *
     * @param ctx
     *            The call context.
     * @param method
     *            The method for which we validate the context
     * @param checkEnvironment
     *            whether to check the environment
     */
    protected void validateContext(CallContext ctx, ConMethod method, boolean checkEnvironment) {
        // A new validator is created for each call, bound to the current controller.
        ContextValidator cv = new ContextValidator(getController());

        ContextType contextType = ctx.getContext();
        // Takes the first card handle, or null when the list is null or empty. With handles [h1,
        // h2], only h1 is validated.
        String handle = ctx.getCardHandles() != null && !ctx.getCardHandles().isEmpty() ? ctx.getCardHandles().get(0)
                : null;
        // Mandant, client system and workplace are passed as they are. User and handle are wrapped
        // as optionals, so a null value is passed as absent. checkEnvironment is always present in
        // this call, and the two empty slots are never filled from here.
        cv.validateContext(contextType.getMandantId(), contextType.getClientSystemId(), contextType.getWorkplaceId(),
                Optional.ofNullable(contextType.getUserId()), Optional.empty(), Optional.ofNullable(handle),
                Optional.of(checkEnvironment), Optional.empty(), method);
    }

    /**
     * Converts the given exception to a valid SOAP fault.
     *
     * @param ex
     *            The exception.
     * @return The SOAP fault.
     */
    protected SOAPFault toSoapFault(Exception ex) {
        TrustException e;
        // A TrustException passes through unchanged and a ConnectorException is wrapped so its
        // error is kept. Anything else is logged and reported as E103_SOFTWARE_ERROR.
        if (ex instanceof TrustException) {
            e = (TrustException) ex;
        } else {
            if (ex instanceof ConnectorException) {
                e = new TrustException((ConnectorException) ex);
            } else {
                LOG.error("Unexpected error in STS active client", ex);
                e = new TrustException(new ConnectorException(ConError.E103_SOFTWARE_ERROR));
            }
        }

        try {
            SOAPFactory soapFactory = SOAPFactory.newInstance();
            // The fault reason is the TrustException message, and the fault code is its fault
            // name.
            return soapFactory.createFault(e.getMessage(), e.getFaultName());
        } catch (SOAPException soapEx) {
            // A SAAJ failure here cannot itself be reported as a fault, so it is rethrown as an
            // unchecked exception.
            throw new IllegalStateException("Failed to create TBAuth soap fault", soapEx);
        }
    }

    /**
     * @return the current message context
     */
    protected abstract MessageContext getMessageContext();

    /**
     * Checks if for all provided qnames there is a header element present.
     */
    protected void checkSoapHeaderExistence(QName... names) {
        // Headers are checked in argument order, and the first missing one ends the loop with an
        // exception. With no names, nothing is checked.
        for (QName name : names) {
            fetchHeader(name).orElseThrow(
                    () -> new BadRequestException(String.format("Missing header element '%s'", name)));
        }

    }

    /**
     * Tries to fetch a SOAP header element with the given name.
     */
    @SuppressWarnings("unchecked")
    protected Optional<Element> fetchHeader(QName name) {
        // The JAX-WS reference implementation exposes the inbound header list under this property.
        // A missing property, or a value of another type, gives an empty result.
        Object headerList = getMessageContext().get("com.sun.xml.ws.api.message.HeaderList");
        if (headerList instanceof HeaderList) {
            // The second argument marks the header as understood. An absent header gives null,
            // which fails the instanceof test below.
            Header header = ((HeaderList) headerList).get(name, true);
            // Only DOM-backed headers expose an Element, so a header held in any other form is
            // reported as empty.
            if (header instanceof DOMHeader<?>) {
                return Optional.ofNullable(((DOMHeader<Element>) header).getWrappedNode());
            }
        }
        return Optional.empty();
    }
}
