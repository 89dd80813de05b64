/*
 * Answers card-service PIN requests (enable, disable, change, verify, unblock and status) from PIN
 * state kept on a PluggedCard, which is found through the controller's connector. Each web-service
 * method unpacks its request into empty Holder outputs. verifyPin does its work inline; the others
 * delegate to a matching ...Action method and build the response from whatever the holders hold
 * afterwards. Every action builds a CallContext, calls entering, authorizes the context for the
 * card handle, resolves the card and checks its type. It then derives a PINRef and maps the stored
 * PIN status to a result, possibly changing the status, the retry counter or the enabled flag.
 * Those stored changes are what later calls, notably getPinStatus, read back, and exiting runs
 * after every action whether it succeeded or failed.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.dranovia.ws.conn.cardservice.v8.ChangePin;
import de.dranovia.ws.conn.cardservice.v8.DisablePin;
import de.dranovia.ws.conn.cardservice.v8.EnablePin;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatus;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatusResponse;
import de.dranovia.ws.conn.cardservice.v8.PinStatusEnum;
import de.dranovia.ws.conn.cardservice.v8.UnblockPin;
import de.dranovia.ws.conn.cardservice.v8.VerifyPin;
import de.dranovia.ws.conn.cardservice.wsdl.v8.CardServicePortType;
import de.dranovia.ws.conn.cardservice.wsdl.v8.FaultMessage;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResponseType;
import de.dranovia.ws.conn.cardservicecommon.v2.PinResultEnum;
import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.math.BigInteger;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.prinotor.commons.logging.slf4j.format.Formatter.format;
import static de.prinotor.dranovia.connector.events.CardEvent.CARD_PIN_CHANGE_FINISHED;
import static de.prinotor.dranovia.connector.events.CardEvent.CARD_PIN_CHANGE_STARTED;
import static de.prinotor.dranovia.connector.events.CardEvent.CARD_PIN_DISABLE_FINISHED;
import static de.prinotor.dranovia.connector.events.CardEvent.CARD_PIN_DISABLE_STARTED;
import static de.prinotor.dranovia.connector.events.CardEvent.CARD_PIN_ENABLE_FINISHED;
import static de.prinotor.dranovia.connector.events.CardEvent.CARD_PIN_ENABLE_STARTED;
import static de.prinotor.dranovia.connector.events.CardEvent.CARD_PIN_VERIFY_FINISHED;
import static de.prinotor.dranovia.connector.events.CardEvent.CARD_PIN_VERIFY_STARTED;
import static de.prinotor.puppetry.controller.ErrorStatusFactory.cardServiceFault;
import static de.prinotor.puppetry.controller.ErrorStatusFactory.okStatus;
import static de.prinotor.puppetry.domain.config.card.CardType.EHC_G1P;
import static de.prinotor.puppetry.domain.config.card.PINRef.by;
import static de.prinotor.puppetry.domain.config.card.PINStatus.PASSWORD_DISABLED_WRONG_PIN;
import static de.prinotor.puppetry.domain.config.card.PINStatus.RETRY_COUNTER;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4047_CARD_HANDLE_INVALID;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4209_CARD_TYPE_INVALID;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.CHANGE_PIN;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.DISABLE_PIN;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.ENABLE_PIN;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.GET_PIN_STATUS;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.UNBLOCK_PIN;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.VERIFY_PIN;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

/**
 * Published as the SOAP endpoint for CardServicePortType, so the six overridden request methods
 * below are the operations clients can call. The ...Action methods fill Holder outputs instead of
 * returning a value, and each output left unset reaches the response as null.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.cardservice.wsdl.v8.CardServicePortType")
public class CardService2 extends AbstractConnectorService implements ServiceEndpointVersionInfo, CardServicePortType {

    /**
     * Used only by entering, which logs the configured version once per call.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CardService2.class);

    /**
     * Fixed at construction; getVersion returns it and entering logs it for every call.
     */
    private final Version version;

    /**
     * The controller goes to the base class and is later reached through getController() for card
     * lookup, client lookup and context validation.
     */
    public CardService2(PuppetryController controller, Version version) {
        super(controller);
        this.version = version;
    }

    @Override
    public String getName() {
        // Constant service name, independent of the configured version.
        return "CardService";
    }

    @Override
    public String getAbstract() {
        // Constant German description of the card base service.
        return "Der Konnektor verwaltet eine Liste aller Karten (CM_CARD_LIST), die in die vom Konnektor verwalteten Kartenterminals gesteckt sind (CTM_CT_LIST). Alle Ereignisse und Operationen, die sich auf Karten beziehen, werden durch diesen Basisdienst gekapselt.";
    }

    @Override
    public Version getVersion() {
        // Returns the version passed to the constructor, not one derived from the request.
        return version;
    }

    @Deprecated
    public void enablePinAction(final ContextType context,
                                final String cardHandle,
                                final String pinTyp,
                                final Holder<Status> status,
                                final Holder<PinResultEnum> pinResult,
                                final Holder<BigInteger> leftTries) throws FaultMessage {

        // The handle is wrapped with ofNullable so that building the context succeeds even for a
        // null handle. The context is marked succeeded or failed below and is always passed to
        // exiting in finally.
        CallContext callContext = new CallContext(
                ConMethod.ENABLE_PIN,
                context,
                empty(),
                ofNullable(cardHandle),
                context, cardHandle, pinTyp, context, cardHandle, pinTyp, status, pinResult, leftTries);

        try {
            entering(callContext);
            // authorize wraps the handle with Optional.of, so a null handle raises
            // NullPointerException here. That is a RuntimeException, and the catch below turns it
            // into a FaultMessage.
            authorize(context, cardHandle, ENABLE_PIN);
            // Takes the first client matching mandant, client system and workplace; an empty list
            // makes get(0) throw IndexOutOfBoundsException, which also ends as a fault.
            RuntimeClient client = getController().getConnector()
                    .findClientByIds(context.getMandantId(), context.getClientSystemId(), of(context.getWorkplaceId())).get(0);
            // An unknown handle, or one not visible to this mandant, client system and workplace,
            // ends the call with E4047 before any PIN state is read or changed.
            PluggedCard card = getController().getConnector()
                    .findCard(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(), cardHandle, empty())
                    .orElseThrow(() -> new ConnectorException(E4047_CARD_HANDLE_INVALID));

            // Card must be an eGK other than G1+
            if (!card.isEHC() || card.getCard().getCardType() == EHC_G1P) {
                // The error text is filled with the card type's external name, so the caller sees
                // which type was refused.
                throw new ConnectorException(E4209_CARD_TYPE_INVALID, format(E4209_CARD_TYPE_INVALID.getErrorText(), card.getCard().getCardType().external()));
            }
            // derive status and function for CardHandle and pinTyp
            PINRef ref = by(pinTyp, card.getCard().getCardType(), ConMethod.ENABLE_PIN);

            // The same parameter map is sent with both the started and the finished event.
            Map<String, String> pinEventParams = super.getPinEventParams(card, ref);
            sendEvent(CARD_PIN_ENABLE_STARTED, client, pinEventParams);
            // Pauses 2000 ms between the started event and the status evaluation. An interrupt
            // during the pause raises InterruptedException, which is caught and reported as a
            // fault.
            Thread.sleep(2000);

            // Only the listed statuses set pinResult; for any other value pinResult stays null and
            // the PIN stays disabled, because the enable step below needs OK.
            switch (card.getPinStatus(ref)) {

                case WRONG_PIN:
                    // leftTries is set only on REJECTED. For example, a returned count of 2 gives
                    // REJECTED with leftTries 2, while a returned 0 gives NOWBLOCKED with
                    // leftTries null. The stored status stays WRONG_PIN in both cases.
                    int tries = card.decreasePinRetryCounter(ref);
                    if (tries > 0) {
                        pinResult.value = PinResultEnum.REJECTED;
                        leftTries.value = BigInteger.valueOf(tries);
                    } else {
                        pinResult.value = PinResultEnum.NOWBLOCKED;
                    }
                    break;

                case LAST_CHANCE:
                    // Failing attempts are counted down first; only when the count reaches 0 is
                    // the counter reset, the status cleared to NO_ERROR and OK returned. So a
                    // count of 3 yields two REJECTED answers (2, then 1) and then OK.
                    tries = card.decreasePinRetryCounter(ref);
                    if (tries > 0) {
                        pinResult.value = PinResultEnum.REJECTED;
                        leftTries.value = BigInteger.valueOf(tries);
                    } else {
                        card.resetPinRetryCounter(ref);
                        card.setPinStatus(ref, PINStatus.NO_ERROR);
                        pinResult.value = PinResultEnum.OK;
                    }
                    break;

                case RETRY_COUNTER:
                    // Moves the PIN to NO_ERROR, which getPinStatus later reports as VERIFIED.
                    card.setPinStatus(ref, PINStatus.NO_ERROR);
                    pinResult.value = PinResultEnum.OK;
                    break;

                case NO_ERROR:
                    pinResult.value = PinResultEnum.OK;
                    break;

                case TRANSPORT_PIN:
                case WRONG_TRANSPORT_PIN:
                case LEER_PIN:
                    // Transport, wrong-transport and empty PINs are all answered as TRANSPORT_PIN
                    // without changing state.
                    pinResult.value = PinResultEnum.TRANSPORT_PIN;
                    break;

                case PASSWORD_DISABLED:
                case PASSWORD_DISABLED_WRONG_PIN:
                    // Both blocked statuses give WASBLOCKED, and neither the counter nor the
                    // status is touched.
                    pinResult.value = PinResultEnum.WASBLOCKED;
                    break;
            }

            // The enabled flag, which getPinStatus checks before anything else, changes only on an
            // OK result; REJECTED, NOWBLOCKED, TRANSPORT_PIN and WASBLOCKED leave it as it was.
            if (pinResult.value == PinResultEnum.OK) {
                card.setPinEnabled(ref, true);
            }

            // Sent only on the normal path; a failure after the started event produces no finished
            // event.
            sendEvent(CARD_PIN_ENABLE_FINISHED, client, pinEventParams);
            status.value = okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ControllerException | InterruptedException | ConnectorException e) {
            // The failure is recorded before the fault is thrown, so exiting in finally sees the
            // failed state.
            callContext.failed(e);
            throw cardServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }


    @Deprecated
    public void disablePinAction(final ContextType context,
                                 final String cardHandle,
                                 final String pinType,
                                 final Holder<Status> status,
                                 final Holder<PinResultEnum> pinResult,
                                 final Holder<BigInteger> leftTries) throws FaultMessage {

        // Same context setup as enablePinAction; only the method constant and the later flag value
        // differ.
        CallContext callContext = new CallContext(
                ConMethod.DISABLE_PIN,
                context,
                empty(),
                ofNullable(cardHandle),
                context, cardHandle, pinType, context, cardHandle, pinType, status, pinResult, leftTries);
        try {
            entering(callContext);
            // The DISABLE_PIN constant lets the validator apply rules for this method; a null
            // handle fails inside authorize as in enablePinAction.
            authorize(context, cardHandle, DISABLE_PIN);
            RuntimeClient client = getController().getConnector()
                    .findClientByIds(context.getMandantId(), context.getClientSystemId(), of(context.getWorkplaceId())).get(0);
            PluggedCard card = getController().getConnector()
                    .findCard(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(), cardHandle, empty())
                    .orElseThrow(() -> new ConnectorException(E4047_CARD_HANDLE_INVALID));

            // Card must be an eGK other than G1+
            if (!card.isEHC() || card.getCard().getCardType() == EHC_G1P) {
                // Same type rule as enable: only eGK cards, and not the G1+ type, may have their
                // PIN disabled.
                throw new ConnectorException(E4209_CARD_TYPE_INVALID, format(E4209_CARD_TYPE_INVALID.getErrorText(), card.getCard().getCardType().external()));
            }
            // derive status and function for CardHandle and pinTyp
            PINRef ref = by(pinType, card.getCard().getCardType(), ConMethod.DISABLE_PIN);

            Map<String, String> pinEventParams = this.getPinEventParams(card, ref);
            sendEvent(CARD_PIN_DISABLE_STARTED, client, pinEventParams);
            // Same 2000 ms pause as enable; an interrupt ends the call as a fault.
            Thread.sleep(2000);

            // The status handling mirrors enablePinAction case by case, so both operations consume
            // retries the same way and differ only in the flag set afterwards.
            switch (card.getPinStatus(ref)) {

                case WRONG_PIN:
                    // A returned count above 0 gives REJECTED with that count; 0 gives NOWBLOCKED
                    // while the stored status stays WRONG_PIN.
                    int tries = card.decreasePinRetryCounter(ref);
                    if (tries > 0) {
                        pinResult.value = PinResultEnum.REJECTED;
                        leftTries.value = BigInteger.valueOf(tries);
                    } else {
                        pinResult.value = PinResultEnum.NOWBLOCKED;
                    }
                    break;

                case LAST_CHANCE:
                    // The PIN is cleared to NO_ERROR with a reset counter only once the counter
                    // has been counted down to 0.
                    tries = card.decreasePinRetryCounter(ref);
                    if (tries > 0) {
                        pinResult.value = PinResultEnum.REJECTED;
                        leftTries.value = BigInteger.valueOf(tries);
                    } else {
                        card.resetPinRetryCounter(ref);
                        card.setPinStatus(ref, PINStatus.NO_ERROR);
                        pinResult.value = PinResultEnum.OK;
                    }
                    break;

                case RETRY_COUNTER:
                    card.setPinStatus(ref, PINStatus.NO_ERROR);
                    pinResult.value = PinResultEnum.OK;
                    break;

                case NO_ERROR:
                    pinResult.value = PinResultEnum.OK;
                    break;

                case TRANSPORT_PIN:
                case WRONG_TRANSPORT_PIN:
                case LEER_PIN:
                    pinResult.value = PinResultEnum.TRANSPORT_PIN;
                    break;

                case PASSWORD_DISABLED:
                case PASSWORD_DISABLED_WRONG_PIN:
                    pinResult.value = PinResultEnum.WASBLOCKED;
                    break;
            }

            // Only OK clears the enabled flag; getPinStatus then reports DISABLED whatever the
            // stored status is.
            if (pinResult.value == PinResultEnum.OK) {
                card.setPinEnabled(ref, false);
            }

            // Sent after the flag update, so the finished event follows the final state of the
            // call.
            sendEvent(CARD_PIN_DISABLE_FINISHED, client, pinEventParams);
            status.value = okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ControllerException | InterruptedException | ConnectorException e) {
            callContext.failed(e);
            throw cardServiceFault(this, e);
        } finally {
            exiting(callContext);
        }

    }


    @Deprecated
    public void changePinAction(final ContextType context,
                                final String cardHandle,
                                final String pinTyp,
                                final Holder<Status> status,
                                final Holder<PinResultEnum> pinResult,
                                final Holder<BigInteger> leftTries) throws FaultMessage {

        // Unlike enable and disable, the handle, PIN type and holders are passed once to the
        // CallContext.
        CallContext callContext = new CallContext(
                ConMethod.CHANGE_PIN,
                context,
                empty(),
                ofNullable(cardHandle),
                context, cardHandle, pinTyp, status, pinResult, leftTries);
        try {
            entering(callContext);
            authorize(context, cardHandle, CHANGE_PIN);
            RuntimeClient client = getController().getConnector()
                    .findClientByIds(context.getMandantId(), context.getClientSystemId(), of(context.getWorkplaceId())).get(0);
            PluggedCard card = getController().getConnector()
                    .findCard(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(), cardHandle, empty())
                    .orElseThrow(() -> new ConnectorException(E4047_CARD_HANDLE_INVALID));

            // Card-Type must be either eGK, SMC-B or HBA
            if (!card.isEHC() && !card.isSMCB() && !card.isHBAX()) {
                throw new ConnectorException(E4209_CARD_TYPE_INVALID, format(E4209_CARD_TYPE_INVALID.getErrorText(), card.getCard().getCardType().external()));
            }
            // derive status and function for CardHandle and pinTyp
            PINRef ref = by(pinTyp, card.getCard().getCardType(), ConMethod.CHANGE_PIN);

            Map<String, String> pinEventParams = this.getPinEventParams(card, ref);
            sendEvent(CARD_PIN_CHANGE_STARTED, client, pinEventParams);
            // Pauses 4000 ms, twice as long as enable, disable or verify.
            Thread.sleep(4000);

            switch (card.getPinStatus(ref)) {
                case WRONG_PIN:
                case WRONG_TRANSPORT_PIN:
                    // A wrong transport PIN consumes retries like a wrong PIN. If the count
                    // reaches 0, the PIN is moved to PASSWORD_DISABLED with a reset counter, so a
                    // later getPinStatus reports BLOCKED with leftTries 0 and unblockPin can
                    // recover it.
                    int tries = card.decreasePinRetryCounter(ref);
                    if (tries > 0) {
                        pinResult.value = PinResultEnum.REJECTED;
                        leftTries.value = BigInteger.valueOf(tries);
                    } else {
                        pinResult.value = PinResultEnum.NOWBLOCKED;
                        card.setPinStatus(ref, PINStatus.PASSWORD_DISABLED);
                        card.resetPinRetryCounter(ref);
                    }
                    break;

                case LAST_CHANCE:
                    // A returned count of 0 ends in OK with a reset counter, but the status
                    // becomes RETRY_COUNTER, not NO_ERROR as in verify.
                    tries = card.decreasePinRetryCounter(ref);
                    if (tries > 0) {
                        pinResult.value = PinResultEnum.REJECTED;
                        leftTries.value = BigInteger.valueOf(tries);
                    } else {
                        card.resetPinRetryCounter(ref);
                        card.setPinStatus(ref, PINStatus.RETRY_COUNTER);
                        pinResult.value = PinResultEnum.OK;
                    }
                    break;

                case RETRY_COUNTER:
                case TRANSPORT_PIN:
                case LEER_PIN:
                    // After a change the PIN is in RETRY_COUNTER, which getPinStatus reports as
                    // VERIFIABLE with the current counter. A transport or empty PIN thus becomes
                    // an ordinary PIN here.
                    card.setPinStatus(ref, PINStatus.RETRY_COUNTER);
                    pinResult.value = PinResultEnum.OK;
                    break;

                case NO_ERROR:
                    // Even a verified PIN drops back to RETRY_COUNTER after a change, so it must
                    // be verified again to reach VERIFIED.
                    card.setPinStatus(ref, PINStatus.RETRY_COUNTER);
                    pinResult.value = PinResultEnum.OK;
                    break;

                case PASSWORD_DISABLED:
                case PASSWORD_DISABLED_WRONG_PIN:
                    // Blocked PINs cannot be changed; nothing is modified.
                    pinResult.value = PinResultEnum.WASBLOCKED;
                    break;
            }

            // Unlike verifyPin, no Result entry is added, so the finished event carries the same
            // parameters as the started one.
            sendEvent(CARD_PIN_CHANGE_FINISHED, client, pinEventParams);

            status.value = okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ConnectorException | ControllerException | InterruptedException e) {
            callContext.failed(e);
            throw cardServiceFault(this, e);
        } finally {
            exiting(callContext);
        }

    }


    @Deprecated
    public void getPinStatusAction(final ContextType context,
                                   final String cardHandle,
                                   final String pinTyp,
                                   final Holder<Status> status,
                                   final Holder<PinStatusEnum> pinStatus,
                                   final Holder<BigInteger> leftTries) throws FaultMessage {

        // Read-only call: it looks up no client, sends no events and does not pause.
        CallContext callContext = new CallContext(
                ConMethod.GET_PIN_STATUS,
                context,
                empty(),
                ofNullable(cardHandle),
                context, cardHandle, pinTyp, status, pinStatus, leftTries);
        try {
            entering(callContext);
            authorize(context, cardHandle, GET_PIN_STATUS);
            PluggedCard card = getController().getConnector().findCard(
                    context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(), cardHandle, empty())
                    .orElseThrow(() -> new ConnectorException(E4047_CARD_HANDLE_INVALID));

            // Card-Type must be either eGK, SMC-B or HBA
            if (!card.isEHC() && !card.isSMCB() && !card.isHBAX()) {
                throw new ConnectorException(E4209_CARD_TYPE_INVALID, format(E4209_CARD_TYPE_INVALID.getErrorText(), card.getCard().getCardType().external()));
            }
            // derive status and function for CardHandle and pinTyp
            PINRef ref = by(pinTyp, card.getCard().getCardType(), ConMethod.GET_PIN_STATUS);

            // The enabled flag takes precedence. A disabled PIN is reported as DISABLED with
            // leftTries null, even when its stored status is blocked.
            if (card.isPinEnabled(ref)) {
                switch (card.getPinStatus(ref)) {

                    // All three counting statuses count as VERIFIABLE and report the stored
                    // counter. For example, after two rejected verifications from a counter of 3,
                    // leftTries is 1.
                    case WRONG_PIN:
                    case LAST_CHANCE:
                    case RETRY_COUNTER:
                        pinStatus.value = PinStatusEnum.VERIFIABLE;
                        leftTries.value = BigInteger.valueOf(card.getPinRetryCounter(ref));
                        break;

                    case NO_ERROR:
                        // Only NO_ERROR, set by a successful enable, disable or verify, is
                        // reported as VERIFIED; leftTries stays null.
                        pinStatus.value = PinStatusEnum.VERIFIED;
                        break;

                    case TRANSPORT_PIN:
                    case WRONG_TRANSPORT_PIN:
                        // A wrong transport PIN is still reported as TRANSPORT_PIN, without a
                        // retry count.
                        pinStatus.value = PinStatusEnum.TRANSPORT_PIN;
                        break;

                    case LEER_PIN:
                        pinStatus.value = PinStatusEnum.EMPTY_PIN;
                        break;

                    case PASSWORD_DISABLED_WRONG_PIN:
                    case PASSWORD_DISABLED:
                        // Blocked PINs always report zero tries left, regardless of the stored
                        // counter.
                        pinStatus.value = PinStatusEnum.BLOCKED;
                        leftTries.value = BigInteger.ZERO;
                        break;
                }

            } else {
                pinStatus.value = PinStatusEnum.DISABLED;
            }

            status.value = okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ConnectorException e) {
            callContext.failed(e);
            throw cardServiceFault(this, e);
        } finally {
            exiting(callContext);
        }

    }

    @Deprecated
    public void unblockPinAction(final ContextType context,
                                 final String cardHandle,
                                 final String pinTyp,
                                 final Boolean setNewPin,
                                 final Holder<Status> status,
                                 final Holder<PinResultEnum> pinResult,
                                 final Holder<BigInteger> leftTries) throws FaultMessage {

        // setNewPin is recorded in the CallContext; the status handling below does not read it.
        CallContext callContext = new CallContext(
                ConMethod.UNBLOCK_PIN,
                context,
                empty(),
                ofNullable(cardHandle),
                context, cardHandle, pinTyp, setNewPin, status, pinResult, leftTries);
        try {
            entering(callContext);
            authorize(context, cardHandle, UNBLOCK_PIN);
            PluggedCard card = getController().getConnector().findCard(
                    context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(), cardHandle, empty())
                    .orElseThrow(() -> new ConnectorException(E4047_CARD_HANDLE_INVALID));

            // Card-Type must be either eGK, SMC-B or HBA
            if (!card.isEHC() && !card.isSMCB() && !card.isHBAX()) {
                throw new ConnectorException(E4209_CARD_TYPE_INVALID, format(E4209_CARD_TYPE_INVALID.getErrorText(), card.getCard().getCardType().external()));
            }
            // derive status and function for CardHandle and pinTyp
            PINRef ref = by(pinTyp, card.getCard().getCardType(), ConMethod.UNBLOCK_PIN);

            // Pauses 4000 ms before reading the status, like changePinAction; no events are sent.
            Thread.sleep(4000);

            // Only PASSWORD_DISABLED_WRONG_PIN takes the counting path. Every other status,
            // including PASSWORD_DISABLED as set by exhausted change or verify calls, is unblocked
            // at once.
            if (card.getPinStatus(ref) == PASSWORD_DISABLED_WRONG_PIN) {
                // the PIN was already blocked. save this state before decreasing the retry-counter
                int ctr = card.getPinRetryCounter(ref);
                // decrease the retry counter
                int tries = card.decreasePinRetryCounter(ref);

                // Worked cases: a returned count of 2 gives REJECTED with leftTries 2; a counter
                // of 1 that drops to 0 gives NOWBLOCKED; a counter already at 0 before the call
                // gives WASBLOCKED.
                if (tries > 0) {
                    pinResult.value = PinResultEnum.REJECTED;
                    leftTries.value = BigInteger.valueOf(tries);
                } else if (ctr > 0) {
                    pinResult.value = PinResultEnum.NOWBLOCKED;
                } else {
                    pinResult.value = PinResultEnum.WASBLOCKED;
                }
            } else {
                // Unblocking puts the PIN into RETRY_COUNTER with a fresh counter, so getPinStatus
                // then reports VERIFIABLE rather than VERIFIED.
                card.setPinStatus(ref, RETRY_COUNTER);
                card.resetPinRetryCounter(ref);
                pinResult.value = PinResultEnum.OK;
            }


            status.value = okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ConnectorException | InterruptedException e) {
            callContext.failed(e);
            throw cardServiceFault(this, e);
        } finally {
            exiting(callContext);
        }

    }


    /**
     * Validates mandant, client system, workplace, the optional user id and the card handle for
     * the given method, and leaves the other optional slots empty. Optional.of makes a null handle
     * fail here; the call declares no checked exceptions, so any rejection from the validator
     * surfaces through the callers' catch blocks.
     */
    protected void authorize(ContextType context, String cardHandle, ConMethod method) {
        new ContextValidator(getController()).validateContext(
                context.getMandantId(),
                context.getClientSystemId(),
                context.getWorkplaceId(),
                ofNullable(context.getUserId()),
                empty(),
                of(cardHandle),
                empty(),
                empty(),
                method
        );
    }


    @Override
    protected CallContext entering(CallContext callContext) throws ConnectorException {
        LOG.info("Uses CardService in Version [{}]", getVersion());
        return super.entering(callContext);
    }

    @Override
    public PinResponseType changePin(ChangePin parameters) throws FaultMessage {
        // Each request field is passed on as it is; a missing context shows up later as a
        // NullPointerException inside the action and becomes a fault.
        ContextType context = parameters.getContext();
        String cardHandle = parameters.getCardHandle();
        String pinTyp = parameters.getPinTyp();


        // Empty holders that changePinAction fills; leftTries stays null unless the result is
        // REJECTED.
        Holder<Status> status = new Holder<>();
        Holder<PinResultEnum> pinResult = new Holder<>();
        Holder<BigInteger> leftTries = new Holder<>();

        // A FaultMessage thrown here propagates, so no response is built for failed calls.
        changePinAction(context, cardHandle, pinTyp, status, pinResult, leftTries);

        return new PinResponseType(
                status.value,
                pinResult.value,
                leftTries.value
        );
    }

    @Override
    public PinResponseType disablePin(DisablePin parameters) throws FaultMessage {
        // Same unpack, delegate and wrap pattern as changePin, backed by disablePinAction.
        ContextType context = parameters.getContext();
        String cardHandle = parameters.getCardHandle();
        String pinTyp = parameters.getPinTyp();


        Holder<Status> status = new Holder<>();
        Holder<PinResultEnum> pinResult = new Holder<>();
        Holder<BigInteger> leftTries = new Holder<>();

        // Any fault propagates before the response is built.
        disablePinAction(context, cardHandle, pinTyp, status, pinResult, leftTries);

        return new PinResponseType(
                status.value,
                pinResult.value,
                leftTries.value
        );
    }

    @Override
    public PinResponseType enablePin(EnablePin parameters) throws FaultMessage {
        // Same pattern as changePin, backed by enablePinAction.
        ContextType context = parameters.getContext();
        String cardHandle = parameters.getCardHandle();
        String pinTyp = parameters.getPinTyp();


        Holder<Status> status = new Holder<>();
        Holder<PinResultEnum> pinResult = new Holder<>();
        Holder<BigInteger> leftTries = new Holder<>();

        // The response carries the holder values; pinResult is null if the stored status matched
        // no case.
        enablePinAction(context, cardHandle, pinTyp, status, pinResult, leftTries);

        return new PinResponseType(
                status.value,
                pinResult.value,
                leftTries.value
        );
    }

    @Override
    public GetPinStatusResponse getPinStatus(GetPinStatus parameters) throws FaultMessage {
        // Uses a PinStatusEnum holder instead of a PinResultEnum holder, since this operation
        // reports the state rather than the outcome of an attempt.
        ContextType context = parameters.getContext();
        String cardHandle = parameters.getCardHandle();
        String pinTyp = parameters.getPinTyp();


        Holder<Status> status = new Holder<>();
        Holder<BigInteger> leftTries = new Holder<>();
        Holder<PinStatusEnum> pinStatus = new Holder<>();

        // On a disabled PIN only status and pinStatus are set, so the response's leftTries is
        // null.
        getPinStatusAction(context, cardHandle, pinTyp, status, pinStatus, leftTries);

        return new GetPinStatusResponse(
                status.value,
                pinStatus.value,
                leftTries.value
        );
    }

    @Override
    public PinResponseType unblockPin(UnblockPin parameters) throws FaultMessage {
        ContextType context = parameters.getContext();
        String cardHandle = parameters.getCardHandle();
        String pinTyp = parameters.getPinTyp();
        // The Boolean is passed through unchanged and may be null.
        Boolean setNewPin = parameters.getSetNewPin();


        Holder<Status> status = new Holder<>();
        Holder<PinResultEnum> pinResult = new Holder<>();
        Holder<BigInteger> leftTries = new Holder<>();

        // Delegates to unblockPinAction; any fault propagates before the response is built.
        unblockPinAction(context, cardHandle, pinTyp, setNewPin, status, pinResult, leftTries);

        return new PinResponseType(
                status.value,
                pinResult.value,
                leftTries.value
        );
    }

    @Override
    public PinResponseType verifyPin(VerifyPin parameters) throws FaultMessage {

        // verifyPin does its work inline instead of delegating to an action method, so its holders
        // live in this method and are read after the try block.
        ContextType context = parameters.getContext();
        String cardHandle = parameters.getCardHandle();
        String pinTyp = parameters.getPinTyp();


        Holder<Status> status = new Holder<>();
        Holder<PinResultEnum> pinResult = new Holder<>();
        Holder<BigInteger> leftTries = new Holder<>();

        // Built before the try so that exiting in finally always has a context to close.
        CallContext callContext = new CallContext(
                ConMethod.VERIFY_PIN,
                context,
                empty(),
                ofNullable(cardHandle),
                context, cardHandle, pinTyp, context, cardHandle, pinTyp, status, pinResult, leftTries);

        try {
            entering(callContext);
            authorize(context, cardHandle, VERIFY_PIN);
            RuntimeClient client = getController().getConnector()
                    .findClientByIds(context.getMandantId(), context.getClientSystemId(), of(context.getWorkplaceId())).get(0);
            PluggedCard card = getController().getConnector()
                    .findCard(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(), cardHandle, empty())
                    .orElseThrow(() -> new ConnectorException(E4047_CARD_HANDLE_INVALID));

            // Card-Type must be either SMC-B or HBA
            if (!card.isSMCB() && !card.isHBAX()) {
                throw new ConnectorException(E4209_CARD_TYPE_INVALID, format(E4209_CARD_TYPE_INVALID.getErrorText(), card.getCard().getCardType().external()));
            }
            // derive status and function for CardHandle and pinTyp
            PINRef ref = by(pinTyp, card.getCard().getCardType(), ConMethod.VERIFY_PIN);

            Map<String, String> pinEventParams = this.getPinEventParams(card, ref);
            sendEvent(CARD_PIN_VERIFY_STARTED, client, pinEventParams);
            // Same 2000 ms pause as enable and disable; an interrupt ends the call as a fault.
            Thread.sleep(2000);

            switch (card.getPinStatus(ref)) {

                case WRONG_PIN:
                    // Exhausting a wrong PIN blocks it: the status becomes PASSWORD_DISABLED and
                    // the counter is reset. After that, this method answers WASBLOCKED until
                    // unblockPin is called.
                    int tries = card.decreasePinRetryCounter(ref);
                    if (tries > 0) {
                        pinResult.value = PinResultEnum.REJECTED;
                        leftTries.value = BigInteger.valueOf(tries);
                    } else {
                        pinResult.value = PinResultEnum.NOWBLOCKED;
                        card.setPinStatus(ref, PINStatus.PASSWORD_DISABLED);
                        card.resetPinRetryCounter(ref);
                    }
                    break;

                case LAST_CHANCE:
                    // LAST_CHANCE lets the PIN pass once the counter is counted down to 0, ending
                    // as NO_ERROR with a reset counter.
                    tries = card.decreasePinRetryCounter(ref);
                    if (tries > 0) {
                        pinResult.value = PinResultEnum.REJECTED;
                        leftTries.value = BigInteger.valueOf(tries);
                    } else {
                        card.setPinStatus(ref, PINStatus.NO_ERROR);
                        card.resetPinRetryCounter(ref);
                        pinResult.value = PinResultEnum.OK;
                    }
                    break;

                case RETRY_COUNTER:
                    // A successful verification moves RETRY_COUNTER to NO_ERROR, which
                    // getPinStatus reports as VERIFIED.
                    card.setPinStatus(ref, PINStatus.NO_ERROR);
                    pinResult.value = PinResultEnum.OK;
                    break;

                case NO_ERROR:
                    pinResult.value = PinResultEnum.OK;
                    break;

                case TRANSPORT_PIN:
                case WRONG_TRANSPORT_PIN:
                case LEER_PIN:
                    pinResult.value = PinResultEnum.TRANSPORT_PIN;
                    break;

                case PASSWORD_DISABLED:
                case PASSWORD_DISABLED_WRONG_PIN:
                    pinResult.value = PinResultEnum.WASBLOCKED;
                    break;
            }

            // The result is added only after the started event was sent; a status that matched no
            // case puts a null Result into the map.
            pinEventParams.put("Result", pinResult.value != null ? pinResult.value.name() : null);
            sendEvent(CARD_PIN_VERIFY_FINISHED, client, pinEventParams);
            status.value = okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ControllerException | InterruptedException | ConnectorException e) {
            callContext.failed(e);
            throw cardServiceFault(this, e);
        } finally {
            exiting(callContext);
        }

        // Reached only when the try completed, since every caught exception is rethrown as a
        // FaultMessage.
        return new PinResponseType(
                status.value,
                pinResult.value,
                leftTries.value
        );
    }
}
