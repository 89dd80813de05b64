/*
 * Serves browser-based sign-in and sign-out at /idp. It accepts the same parameters either by GET,
 * from the query string and a cookie, or by POST, from form fields. Both routes feed sign, which
 * builds a PassiveRequest and lets it choose between SIGN_IN and SIGN_OUT. sign tracks the call on
 * a CallContext with entering, succeeded or failed, and exiting. Sign-in returns HTML produced by
 * the controller's PassiveClientSignIn. A failed sign-in also returns HTML, carrying a SOAP fault,
 * instead of raising an error.
 */
package de.prinotor.puppetry.connector.tbauth;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.token.PassiveClientSignIn;
import de.prinotor.puppetry.controller.token.PassiveRequest;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.config.hook.ConService;

import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.xml.ws.handler.MessageContext;

import lombok.SneakyThrows;

/**
 * Entry point for the passive client. This endpoint can be accessed using GET and POST.
 */
@Path("/idp")
public class PassiveClientEndpoint extends AbstractTbAuthService {

    /**
     * Defines a new passive client endpoint.
     *
     * @param controller
     *            The controller object to use.
     */
    public PassiveClientEndpoint(PuppetryController controller) {
        super(controller);
    }

    /**
     * Reads the parameters from the query string and the context from a cookie named context.
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String signGet(@QueryParam(value = "wa") String wa, @QueryParam(value = "wct") String wct,
            @QueryParam(value = "wfresh") String wfresh, @QueryParam(value = "wtrealm") String wtrealm,
            @QueryParam(value = "wreply") String wreply, @QueryParam(value = "wctx") String wctx,
            @CookieParam(value = "context") Cookie context) {

        // wreply is passed twice: once as the reply value used for the response and once as the
        // value given to PassiveRequest.
        return sign(wa, wreply, wct, wfresh, wtrealm, wreply, wctx, context);
    }

    @POST
    @Produces(MediaType.TEXT_HTML)
    public String signPost(@FormParam(value = "wa") String wa, @FormParam(value = "wct") String wct,
            @FormParam(value = "wfresh") String wfresh, @FormParam(value = "wtrealm") String wtrealm,
            @FormParam(value = "wreply") String wreply, @FormParam(value = "wctx") String wctx,
            @FormParam(value = "context") String context) {

        // A POSTed context form field is wrapped into a Cookie, so sign treats both routes alike;
        // an absent field becomes null.
        return sign(wa, wreply, wct, wfresh, wtrealm, wreply, wctx, context != null ? new Cookie("context", context) : null);
    }

    @SneakyThrows
    private String sign(String wa, String wreply, String wct, String wfresh, String wtrealm, String wreply2,
            String wctx, Cookie context) {
        PassiveClientSignIn signInService = getController().getTbAuthService();
        PassiveRequest request = new PassiveRequest(wa, wct, wfresh, wtrealm, wreply2,
                context != null ? context.getValue() : null);
        // Method resolution and CallContext creation run before the try, so their failures skip
        // entering, exiting and the HTML fault response.
        ConMethod method = request.resolveConMethod();
        CallContext ctx = request.toContextRequest(method, getController().getConnector());

        try {
            entering(ctx);

            String ret;
            switch (method) {
            case SIGN_IN:
                // Sign-in needs a card handle. With none, it fails with E4008_CARD_NOT_PLUGGED,
                // which the catch below turns into an HTML fault page.
                if (ctx.getCardHandles().isEmpty())
                    throw new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED);

                request.validateSignIn();
                validateContext(ctx, method, true);
                // The response is built from the raw wa, wreply, wctx and wtrealm values, not from
                // the request object.
                ret = signInService.buildSignInResponse(wa, wreply, wctx, wtrealm);
                break;
            case SIGN_OUT:
                request.validateSignOut();
                validateContext(ctx, method, false);
                // Sign-out produces an empty body.
                ret = "";
                break;
            default:
                // Any other method ends here. The RuntimeException catch records it and rethrows
                // it, because the method is not SIGN_IN.
                throw new IllegalStateException(String.format("Invalid passive client operation [%s]", method));
            }
            ctx.succeeded();
            return ret;
        } catch (ConnectorException e) {
            ctx.failed(e);

            // Only sign-in answers with a fault page; sign-out errors propagate to the JAX-RS
            // runtime.
            if (ConMethod.SIGN_IN.equals(method)) {
                return signInService.buildFaultResponse(wa, wreply, wctx, wtrealm, this.toSoapFault(e));
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            // The raw runtime exception is recorded. toSoapFault then logs it and reports
            // E103_SOFTWARE_ERROR, unless it is a TrustException or a ConnectorException.
            ctx.failed(e);
            if (ConMethod.SIGN_IN.equals(method)) {
                return signInService.buildFaultResponse(wa, wreply, wctx, wtrealm, this.toSoapFault(e));
            } else {
                throw e;
            }
        } finally {
            exiting(ctx);
        }
    }

    @Override
    protected MessageContext getMessageContext() {
        // There is no SOAP message context for this JAX-RS resource; sign calls none of the header
        // helpers that read it.
        return null;
    }

    // ASSORTED

    @Override
    public String getName() {
        return ConService.TBAUTH_PASSIVE_CLIENT.getName();
    }

}
