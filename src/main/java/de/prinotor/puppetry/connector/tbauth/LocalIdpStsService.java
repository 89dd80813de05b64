/*
 * Implements the local identity-provider issue operation, which returns a token for SIGN_TOKEN
 * wrapped in a response collection. The request object is built from the WS-Security header, read
 * through fetchHeader, together with the token request body. It produces the CallContext that
 * entering, succeeded or failed, and exiting track. The addressing headers, a card handle, the
 * request itself and the caller context with its environment check are validated before the token
 * is read from the controller's TbAuth service. Each caught exception type becomes a
 * SOAPFaultException.
 */
package de.prinotor.puppetry.connector.tbauth;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.token.SoapIssueRequest;
import de.prinotor.puppetry.controller.token.TrustException;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.config.hook.ConService;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.Addressing;
import javax.xml.ws.soap.SOAPFaultException;

import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.localidpservice.STS;

/**
 * STS services for local IDP.
 */
@WebService(
    endpointInterface = "org.oasis_open.docs.ws_sx.ws_trust._200512.localidpservice.STS")
@Addressing(
    enabled = true,
    required = true)
public class LocalIdpStsService extends AbstractTbAuthService implements STS {

    /**
     * Injected by the JAX-WS runtime and read by getMessageContext.
     */
    @Resource
    private WebServiceContext webServiceContext;

    public LocalIdpStsService(PuppetryController controller) {
        super(controller);
    }

    /**
     * Issues a signed token for the local IDP.
     **/
    @Override
    public RequestSecurityTokenResponseCollectionType issue(RequestSecurityTokenType requestSecurityToken) {
        // The security header is read as an optional and handed to the request object; this
        // operation does not run the Timestamp/Created checks of the active-client service. This
        // happens before the try, so failures here skip entering and exiting.
        SoapIssueRequest request = new SoapIssueRequest(fetchHeader(HEADER_SECURITY), requestSecurityToken);
        CallContext ctx = request.toContextRequest(ConMethod.SIGN_TOKEN, getController().getConnector());
        try {
            entering(ctx);

            checkSoapHeaderExistence(HEADER_WSA_ACTION, HEADER_WSA_MESSAGE_ID, HEADER_WSA_TO, HEADER_WSA_REPLY_TO);

            // Signing needs a card. An empty handle list fails with E4008_CARD_NOT_PLUGGED before
            // any validation.
            if (ctx.getCardHandles().isEmpty())
                throw new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED);

            request.validateIssue();
            validateContext(ctx, ConMethod.SIGN_TOKEN, true);

            // Fetch and prepare token
            RequestSecurityTokenResponseType issueToken = getController().getTbAuthService()
                    .readToken(ConMethod.SIGN_TOKEN);

            // Wrapper tag -> Soap Response
            RequestSecurityTokenResponseCollectionType ret = new RequestSecurityTokenResponseCollectionType();
            ret.getRequestSecurityTokenResponse().add(issueToken);
            ctx.succeeded();
            return ret;
        } catch (ConnectorException e1) {
            // Wrapped first so that the recorded failure and the fault share one TrustException.
            TrustException trustEx = new TrustException(e1);
            ctx.failed(trustEx);
            throw new SOAPFaultException(toSoapFault(trustEx));
        } catch (TrustException e2) {
            ctx.failed(e2);
            throw new SOAPFaultException(toSoapFault(e2));
        } catch (RuntimeException e) {
            // Any other runtime error is reported as E103_SOFTWARE_ERROR, without the original
            // exception.
            ConnectorException connEx = new ConnectorException(ConError.E103_SOFTWARE_ERROR);
            TrustException trustEx = new TrustException(connEx);
            ctx.failed(trustEx);
            throw new SOAPFaultException(toSoapFault(trustEx));
        } finally {
            // Runs after the outcome is recorded, also when a fault is thrown.
            exiting(ctx);
        }
    }

    // SUPPORT

    @Override
    protected MessageContext getMessageContext() {
        return webServiceContext.getMessageContext();
    }

    // ASSORTED

    @Override
    public String getName() {
        return ConService.I_LOCAL_IDP_SERVICE.getName();
    }
}
