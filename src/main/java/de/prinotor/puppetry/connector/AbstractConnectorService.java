/*
 * Shared base of the connector's SOAP services. A service method calls entering first, which logs
 * the call and may delay or fail it according to the calling client's active service hook. It
 * calls exiting last, which keeps the result and applies the hook's delay after the call.
 * verifyPIN simulates PIN entry: it sends a started event, waits, updates the card's PIN state and
 * sends a finished event with the result. All state is reached through the PuppetryController.
 */
package de.prinotor.puppetry.connector;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.prinotor.dranovia.connector.events.CardEvent;
import de.prinotor.dranovia.connector.events.EventDefinition;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Interception;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the connector's services: it brackets every call with {@link #entering(CallContext)} and
 * {@link #exiting(CallContext)}, which record the call in the live log and apply the service hooks
 * of the calling client, and it sends the PIN events of the card operations.
 */
public abstract class AbstractConnectorService implements ServiceEndpointVersionInfo {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnectorService.class);

    private final PuppetryController controller;

    protected AbstractConnectorService(PuppetryController controller) {
        this.controller = controller;
    }

    public PuppetryController getController() {
        return controller;
    }

    /**
     * Records the call in the live log, then applies the active service hook of the calling client
     * for this method: it waits the hook's delay and, for an error hook, fails with its error.
     *
     * @return the call context
     * @throws ConnectorException the error of an error hook
     */
    protected CallContext entering(CallContext callContext) throws ConnectorException {
        // The call is registered before the hook is looked up, so even calls that a hook fails
        // appear in the live log.
        controller.getCallLogController().register(callContext);

        final Optional<ServiceHook> hook = findServiceHook(callContext);
        if (hook.isPresent()) {
            LOG.info("Service hook [{}] intercepts [{}]", hook.get().getLabel(), callContext.getMethod());
            // A delay of zero or less skips the wait; an interrupt cuts the wait short and the
            // call goes on.
            sleep(hook.get().getDelayBefore());
            // Only an ERROR hook that has a configured error fails the call; any other
            // interception only delays it.
            if (hook.get().getInterception() == Interception.ERROR && hook.get().getServiceError() != null) {
                throw new ConnectorException(hook.get().getServiceError());
            }
        }
        return callContext;
    }

    protected void exiting(CallContext callContext) {
        // The hook is looked up again here, so the delay after the call follows the hook
        // configuration at the moment the call ends.
        findServiceHook(callContext).ifPresent(hook -> sleep(hook.getDelayAfter()));
    }

    /**
     * Like {@link #exiting(CallContext)}, and keeps the value the call returned.
     */
    protected void exiting(CallContext callContext, Object result) {
        callContext.setReturnValue(result);
        exiting(callContext);
    }

    /**
     * Sends an event to the subscriptions of the client.
     */
    protected void sendEvent(EventDefinition event, RuntimeClient client, Map<String, String> parameters)
            throws ControllerException {
        try {
            controller.getEventServiceController().sendEvent(event, Optional.of(client.getClientConfig()), parameters);
        } catch (RuntimeException e) {
            // Wraps unchecked failures of the event service, so callers deal with a single checked
            // type.
            throw new ControllerException(e);
        }
    }

    /**
     * @return the parameters of the PIN events for this card and PIN, in a map that may be changed
     */
    protected Map<String, String> getPinEventParams(PluggedCard card, PINRef pinRef) {
        final Map<String, String> params = new HashMap<>();
        params.put("CardHandle", card.getCardHandle());
        params.put("CardType", card.getCard().getCardType().external());
        params.put("ICCSN", card.getCard().getIccsn());
        params.put("CtID", card.getCtId());
        params.put("SlotID", Integer.toString(card.getSlotId()));
        params.put("PinRef", pinRef.getPinTyp());
        // The PIN is entered at the same terminal the card is plugged into, so both ids are the
        // card's CtId.
        params.put("PinInputCtID", card.getCtId());
        return params;
    }

    /**
     * Simulates the entry of the PIN at the card terminal, with the PIN verification events. A
     * wrong PIN uses up a try; a PIN with an active retry counter or at its last try is verified and
     * its counter reset.
     *
     * @return whether the PIN was verified
     */
    protected boolean verifyPIN(PluggedCard card, ContextType context, PINRef pinRef)
            throws ControllerException, InterruptedException, ConnectorException {
        // Takes the first client that matches mandant, client system and workplace; if none
        // matches, the call fails with E4021. The workplace id is wrapped with Optional.of, so it
        // must not be null here.
        final RuntimeClient client = controller.getConnector()
                .findClientByIds(context.getMandantId(), context.getClientSystemId(), Optional.of(context.getWorkplaceId()))
                .stream().findFirst()
                .orElseThrow(() -> new ConnectorException(ConError.E4021_INVALID_CONTEXT_PARAMATER));

        final Map<String, String> params = getPinEventParams(card, pinRef);
        sendEvent(CardEvent.CARD_PIN_VERIFY_STARTED, client, params);
        // A fixed two-second pause stands in for the time a user needs to enter the PIN; an
        // interrupt ends it with InterruptedException.
        Thread.sleep(2000);

        final boolean verified;
        final PINStatus status = card.getPinStatus(pinRef);
        if (status == PINStatus.NO_ERROR) {
            verified = true;
        } else if (status == PINStatus.RETRY_COUNTER || status == PINStatus.LAST_CHANCE) {
            card.setPinStatus(pinRef, PINStatus.NO_ERROR);
            card.resetPinRetryCounter(pinRef);
            verified = true;
        } else {
            // Any status other than the four named here, null included, fails without changing the
            // card.
            if (status == PINStatus.WRONG_PIN) {
                card.decreasePinRetryCounter(pinRef);
            }
            verified = false;
        }

        // The result is added to the same map the started event used, so both events carry the
        // same card fields and only the finished one has Result; this is why getPinEventParams
        // returns a map that may be changed.
        params.put("Result", verified ? "OK" : "REJECTED");
        sendEvent(CardEvent.CARD_PIN_VERIFY_FINISHED, client, params);
        return verified;
    }

    private Optional<ServiceHook> findServiceHook(CallContext callContext) {
        final ContextType context = callContext.getContext();
        // Without context, method, mandant or client system no client can be identified, so no
        // hook applies to the call.
        if (context == null || callContext.getMethod() == null || context.getMandantId() == null
                || context.getClientSystemId() == null) {
            return Optional.empty();
        }
        final List<RuntimeClient> clients = controller.getConnector().findClientByIds(context.getMandantId(),
                context.getClientSystemId(), Optional.ofNullable(context.getWorkplaceId()));
        // Clients without a hook list are skipped. Across all matching clients, in list order, the
        // first active hook for exactly this method wins.
        return clients.stream()
                .filter(client -> client.getRuntimeConfig().getServiceHooks() != null)
                .flatMap(client -> client.getRuntimeConfig().getServiceHooks().stream())
                .filter(ServiceHook::isActive)
                .filter(hook -> hook.getServiceMethod() == callContext.getMethod())
                .findFirst();
    }

    private static void sleep(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of throwing, so entering and exiting go on
                // and later blocking calls still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }
}
