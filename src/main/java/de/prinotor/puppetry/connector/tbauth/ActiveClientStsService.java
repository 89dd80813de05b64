/*
 * Implements the WS-Trust active-requestor token service with issue, cancel and renew, all built
 * on one pattern. The request is wrapped in a SecurityTokenRequest that yields a CallContext, and
 * entering registers the call. The WS-Addressing headers and the WS-Security Timestamp/Created
 * headers are required. The request is validated, and for issue and renew so is the caller
 * context, before the token is read from the controller's TbAuth service. The outcome is recorded
 * with succeeded or failed, caught failures become a SOAPFaultException via toSoapFault, and
 * exiting runs once the try block has been entered.
 */
package de.prinotor.puppetry.connector.tbauth;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.token.BadRequestException;
import de.prinotor.puppetry.controller.token.SecurityTokenRequest;
import de.prinotor.puppetry.controller.token.TrustException;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.config.hook.ConService;

import java.util.Optional;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.Addressing;
import javax.xml.ws.soap.SOAPFaultException;

import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.activeRequestor.STS;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STS service of the token based authentication for the active requestor profile (WS-Trust issue, cancel and
 * renew).
 */
@WebService(endpointInterface = "org.oasis_open.docs.ws_sx.ws_trust._200512.activeRequestor.STS")
@Addressing(enabled = true, required = true)
public class ActiveClientStsService extends AbstractTbAuthService implements STS {

    /**
     * Injected by the JAX-WS runtime; getMessageContext reads the current request's headers
     * through it.
     */
    @Resource
    private WebServiceContext webServiceContext;

    public ActiveClientStsService(PuppetryController controller) {
        super(controller);
    }

    /**
     * Issues an authentication token.
     **/
    @Override
    public RequestSecurityTokenResponseCollectionType issue(RequestSecurityTokenType requestSecurityToken) {
        // Parsing and CallContext creation happen before the try, so a failure here propagates
        // without entering, exiting or fault conversion.
        SecurityTokenRequest request = new SecurityTokenRequest(requestSecurityToken);
        CallContext ctx = request.toContextRequest(ConMethod.ISSUE_TOKEN, getController().getConnector());
        try {
            // Registered before any check, so every later outcome is recorded against this
            // context.
            entering(ctx);

            // All four addressing headers must be present, and the first one missing raises a
            // BadRequestException.
            checkSoapHeaderExistence(HEADER_WSA_ACTION, HEADER_WSA_MESSAGE_ID, HEADER_WSA_TO, HEADER_WSA_REPLY_TO);
            verifySecurityHeaders();

            // Issuing needs a card. An empty handle list fails with E4008_CARD_NOT_PLUGGED before
            // request or context validation runs.
            if (ctx.getCardHandles().isEmpty())
                throw new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED);

            request.validateIssue();
            // Issue checks the environment, which renew does not.
            validateContext(ctx, ConMethod.ISSUE_TOKEN, true);

            // Fetch and prepare token
            RequestSecurityTokenResponseType issueToken = getController().getTbAuthService()
                    .readToken(ConMethod.ISSUE_TOKEN);

            // Wrapper tag -> Soap Response
            RequestSecurityTokenResponseCollectionType ret = new RequestSecurityTokenResponseCollectionType();
            // The single token is wrapped in a response collection, as the issue operation's
            // return type requires.
            ret.getRequestSecurityTokenResponse().add(issueToken);
            ctx.succeeded();
            return ret;
        } catch (ConnectorException e1) {
            // Wrapped first so that the recorded failure and the SOAP fault carry the same
            // TrustException.
            TrustException trustEx = new TrustException(e1);
            ctx.failed(trustEx);
            throw new SOAPFaultException(toSoapFault(trustEx));
        } catch (TrustException e2) {
            ctx.failed(e2);
            throw new SOAPFaultException(toSoapFault(e2));
        } catch (RuntimeException e) {
            // Unexpected runtime errors are replaced by E103_SOFTWARE_ERROR; the original
            // exception is neither logged here nor passed on.
            ConnectorException connEx = new ConnectorException(ConError.E103_SOFTWARE_ERROR);
            TrustException trustEx = new TrustException(connEx);
            ctx.failed(trustEx);
            throw new SOAPFaultException(toSoapFault(trustEx));
        } finally {
            // Runs after succeeded or failed, including when the fault is thrown.
            exiting(ctx);
        }
    }

    /**
     * Cancels a token (sign-out).
     **/
    @Override
    public RequestSecurityTokenResponseType cancel(RequestSecurityTokenType requestSecurityToken) {
        // Same sequence as issue, but with no card check and no context validation; only the
        // headers and the cancel request itself are verified.
        SecurityTokenRequest request = new SecurityTokenRequest(requestSecurityToken);
        CallContext ctx = request.toContextRequest(ConMethod.CANCEL_TOKEN, getController().getConnector());

        try {
            entering(ctx);

            checkSoapHeaderExistence(HEADER_WSA_ACTION, HEADER_WSA_MESSAGE_ID, HEADER_WSA_TO, HEADER_WSA_REPLY_TO);
            verifySecurityHeaders();
            request.validateCancel();

            // Fetch and prepare token
            RequestSecurityTokenResponseType cancelToken = getController().getTbAuthService()
                    .readToken(ConMethod.CANCEL_TOKEN);
            ctx.succeeded();
            return cancelToken;

        } catch (ConnectorException e1) {
            // The ConnectorException is recorded as it is, and toSoapFault wraps it into a
            // TrustException for the fault. Runtime exceptions not matched by these catches are
            // not converted and leave the method after exiting.
            ctx.failed(e1);
            throw new SOAPFaultException(toSoapFault(e1));
        } catch (TrustException e2) {
            ctx.failed(e2);
            throw new SOAPFaultException(toSoapFault(e2));
        } finally {
            exiting(ctx);
        }
    }

    /**
     * Renews an existing token.
     **/
    @Override
    public RequestSecurityTokenResponseType renew(RequestSecurityTokenType requestSecurityToken) {
        // Like issue without the card check; the context is validated with the environment check
        // turned off.
        SecurityTokenRequest request = new SecurityTokenRequest(requestSecurityToken);
        CallContext ctx = request.toContextRequest(ConMethod.RENEW_TOKEN, getController().getConnector());
        try {
            entering(ctx);

            checkSoapHeaderExistence(HEADER_WSA_ACTION, HEADER_WSA_MESSAGE_ID, HEADER_WSA_TO, HEADER_WSA_REPLY_TO);
            verifySecurityHeaders();
            request.validateRenew();
            validateContext(ctx, ConMethod.RENEW_TOKEN, false);

            // Fetch and prepare token
            RequestSecurityTokenResponseType renewToken = getController().getTbAuthService()
                    .readToken(ConMethod.RENEW_TOKEN);
            ctx.succeeded();
            return renewToken;
        } catch (ConnectorException e1) {
            ctx.failed(e1);
            throw new SOAPFaultException(toSoapFault(e1));
        } catch (TrustException e2) {
            ctx.failed(e2);
            throw new SOAPFaultException(toSoapFault(e2));
        } finally {
            exiting(ctx);
        }
    }

    // SUPPORT

    @Override
    protected MessageContext getMessageContext() {
        // The injected context is bound to the request being processed, so this is only meaningful
        // during a web service call.
        return webServiceContext.getMessageContext();
    }

    // ASSORTED

    @Override
    public String getName() {
        return ConService.I_IDP_AUTH_ACTIVE_CLIENT_SERVICE.getName();
    }

    // UTIL

    private void verifySecurityHeaders() {
        // Check if all necessary header elements are present. Otherwise throw an exception.
        Optional<Element> securityHeader = fetchHeader(HEADER_SECURITY);
        // Security must exist, contain a Timestamp child, and that Timestamp must contain a
        // Created child. Each level searches only direct children. For example,
        // Security/Timestamp/Created passes, while a Created placed directly under Security fails
        // at the Timestamp step.
        Node securityElement = securityHeader.orElseThrow(
                () -> new BadRequestException(String.format("Missing header element '%s'", HEADER_SECURITY)));

        // The variable is reused to hold the Timestamp element for the last lookup.
        securityElement = findChildElement(securityElement, HEADER_SECURITY_TIMESTAMP).orElseThrow(
                () -> new BadRequestException(String.format("Missing header element '%s'", HEADER_SECURITY_TIMESTAMP)));

        findChildElement(securityElement, HEADER_SECURITY_TIMESTAMP_CREATED).orElseThrow(() -> new BadRequestException(
                String.format("Missing header element '%s'", HEADER_SECURITY_TIMESTAMP_CREATED)));
    }

    /**
     * Returns the first direct child element whose namespace and local name match. Prefixes are
     * ignored because QName equality does not compare them. Non-element nodes, such as whitespace
     * text, are skipped.
     */
    private Optional<Node> findChildElement(Node node, QName element) {
        NodeList nl = node.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && element.equals(new QName(n.getNamespaceURI(), n.getLocalName()))) {
                return Optional.of(n);
            }
        }
        return Optional.empty();
    }
}
