/*
 * Serves the card terminal web service for requesting and ejecting cards in terminal slots,
 * answering from the connector's simulated runtime of terminals and plugged cards. Each operation
 * builds a CallContext, calls entering, validates the caller context, then does its work and marks
 * the context succeeded or failed, with exiting always run last. requestCard polls the connector
 * every 250 ms until a card shows up in the slot. ejectCard polls until the card is gone, and
 * during an active test case it can remove the card itself. Failures of any kind are turned into a
 * FaultMessage by ErrorStatusFactory.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;
import de.dranovia.ws.conn.cardterminalservice.v1.Slot;
import de.dranovia.ws.conn.cardterminalservice.wsdl.v1.CardTerminalServicePortType;
import de.dranovia.ws.conn.cardterminalservice.wsdl.v1.FaultMessage;
import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(endpointInterface = "de.dranovia.ws.conn.cardterminalservice.wsdl.v1.CardTerminalServicePortType")
public class CardTerminalServiceImpl extends AbstractConnectorService implements ServiceEndpointVersionInfo, CardTerminalServicePortType {

    private static final Logger logger = LoggerFactory.getLogger(CardTerminalServiceImpl.class);

    public CardTerminalServiceImpl(PuppetryController controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "CardTerminalService";
    }

    @Override
    public String getAbstract() {
        // Returns a fixed German-language description of the service.
        return "Die Aufgabe des Kartenterminaldienstes ist das Management aller vom Konnektor adressierbaren Kartenterminals. " +
                "Dies umfasst alle administrativen Prozesse. " +
                "Ferner kapselt der Kartenterminaldienst die Zugriffe auf Kartenterminals durch Basisdienste und Fachmodule.";
    }

    @Override
    public Version getVersion() {
        return new Version(1, 1, 0);
    }

    @Override
    public void requestCard(ContextType context,
            Slot slot,
            CardTypeType cardType,
            String cardHandleTransfer,
            BigInteger timeout,
            Holder<Status> status,
            Holder<Boolean> callBackSupported,
            Holder<CardInfoType> cardInfo) throws FaultMessage {
        // The terminal id comes from the slot when one is given, and no card handle is known yet;
        // the trailing arguments are stored as the raw call arguments.
        CallContext callContext = new CallContext(ConMethod.REQUEST_CARD, context, Optional.ofNullable(slot != null ? slot.getCtId() : null), Optional.empty(),
                context, slot, cardType, cardHandleTransfer, timeout, status, callBackSupported, cardInfo);
        try {
            entering(callContext);

            String type = null;
            // A null card type means any card type is accepted. The listed types are turned into
            // their wire string, and any other enum value is rejected before the context or
            // terminal is checked.
            if (cardType != null) {
                if (cardType == CardTypeType.EGK ||
                    cardType == CardTypeType.KVK ||
                    cardType == CardTypeType.HB_AX ||
                    cardType == CardTypeType.HBA_Q_SIG ||
                    cardType == CardTypeType.HBA ||
                    cardType == CardTypeType.SMC_B ||
                    cardType == CardTypeType.SM_B ||
                    cardType == CardTypeType.HSM_B) {
                    type = cardType.value();
                } else {
                    throw new ConnectorException(ConError.E4051_WRONG_CARD_TYPE);
                }
            }
            // Context validation runs only after the card type check, so a wrong type faults with
            // E4051 even when the context itself is invalid. Any exception it raises falls into
            // the catch below.
            logOperation(context, slot.getCtId(), ConMethod.REQUEST_CARD);

            // The terminal lookup is scoped to the caller's mandant, client system and workplace,
            // so a terminal outside that scope is reported as an invalid id.
            Optional<RuntimeTerminal> term = getController().getConnector().findTerminalByCtId(context.getMandantId(), context.getClientSystemId(), Optional.of(context.getWorkplaceId()),
                    slot.getCtId());
            if (!term.isPresent()) {
                throw new ConnectorException(ConError.E4007_INVALID_TERMINAL_ID);
            }
            if (!term.get().getRuntimeConfig().isConnected()) {
                throw new ConnectorException(ConError.E4222_TERMNINAL_NOT_CONNECTED);
            }
            // Slot numbers start at 1: a terminal with 4 slots accepts 1 to 4, while 0 or 5 gives
            // E4097.
            if (slot.getSlotId().intValue() < 1 || slot.getSlotId().intValue() > term.get().getTerminalConfig().getNumberOfSlots()) {
                throw new ConnectorException(ConError.E4097_INVALID_SLOT_ID);
            }

            // timeout is given in seconds
            long t = timeout != null ? timeout.longValue() : 20;
            // The deadline uses wall-clock milliseconds. With timeout 5 the loop runs while less
            // than 5000 ms have passed, checking every 250 ms, so about 20 lookups; a null timeout
            // gives 20 s.
            long start = new Date().getTime();
            Optional<PluggedCard> card = Optional.empty();
            // callBackSupported stays true only when the first lookup already finds the card; any
            // miss sets it to false.
            callBackSupported.value = true;
            while (!card.isPresent() && new Date().getTime() - start < t * 1000L) {
                card = getController().getConnector().findCard(context.getMandantId(), context.getClientSystemId(), Optional.of(context.getWorkplaceId()),
                        Optional.of(slot.getCtId()), Optional.of(slot.getSlotId().intValue()));
                if (card.isPresent()) {
                    break;
                }
                callBackSupported.value = false;
                Thread.sleep(250);
            }

            if (!card.isPresent()) {
                throw new ConnectorException(ConError.E4202_CARD_REQUEST_TIMEOUT);
            }
            // The type filter is applied only after a card is found, so a card of the wrong type
            // is still waited for and then rejected. An empty parsed list lets any card type
            // through.
            List<CardType> cTypes = CardType.tryParse(type);
            if (!cTypes.isEmpty() && !cTypes.contains(card.get().getCard().getCardType())) {
                throw new ConnectorException(ConError.E4051_WRONG_CARD_TYPE);
            }
            cardInfo.value = ConnectorInfos.toCardInfo(card.get());
            status.value = ErrorStatusFactory.okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ConnectorException | InterruptedException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.cardTerminalServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    @Override
    public Status ejectCard(ContextType context,
            String cardHandle,
            Slot slot,
            String eventSourceId,
            BigInteger timeout) throws FaultMessage {
        // The card handle, when given, is recorded together with the terminal id from the slot.
        CallContext callContext = new CallContext(ConMethod.EJECT_CARD, context, Optional.ofNullable(slot != null ? slot.getCtId() : null), Optional.ofNullable(cardHandle),
                context, cardHandle, slot, eventSourceId, timeout);
        Status result = null;
        try {
            entering(callContext);

            Optional<PluggedCard> card = Optional.empty();
            String ctId;
            int slotId;
            // A card handle takes precedence over the slot. On that path the terminal's connection
            // and slot range are not checked, and the location comes from the plugged card itself.
            if (cardHandle != null) {
                card = getController().getConnector().findCard(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(),
                        cardHandle, Optional.empty());
                PluggedCard c = card.orElseThrow(() -> new ConnectorException(ConError.E4047_CARD_HANDLE_INVALID));
                ctId = c.getCtId();
                slotId = c.getSlotId();
            } else if (slot != null) {
                Optional<RuntimeTerminal> term = getController().getConnector().findTerminalByCtId(context.getMandantId(), context.getClientSystemId(), Optional.of(context.getWorkplaceId()),
                        slot.getCtId());
                if (!term.isPresent()) {
                    throw new ConnectorException(ConError.E4007_INVALID_TERMINAL_ID);
                }
                if (!term.get().getRuntimeConfig().isConnected()) {
                    throw new ConnectorException(ConError.E4222_TERMNINAL_NOT_CONNECTED);
                }
                ctId = slot.getCtId();
                if (slot.getSlotId().intValue() < 1 || slot.getSlotId().intValue() > term.get().getTerminalConfig().getNumberOfSlots()) {
                    throw new ConnectorException(ConError.E4097_INVALID_SLOT_ID);
                }
                slotId = slot.getSlotId().intValue();
                // On the slot path the slot may be empty; then the wait loop is skipped and the
                // ejection is reported as successful at once.
                card = getController().getConnector().findCard(context.getMandantId(), context.getClientSystemId(), Optional.of(context.getWorkplaceId()),
                        Optional.of(slot.getCtId()), Optional.of(slot.getSlotId().intValue()));
            } else {
                throw new ConnectorException(ConError.E4000_SYNTAX);
            }
            logOperation(context, ctId, ConMethod.EJECT_CARD);

            // timeout is given in milliseconds
            long t = timeout != null ? timeout.longValue() : 20000L;
            long start = new Date().getTime();
            // Polls until the card has left the slot or the timeout has run out. With timeout 1000
            // the loop stops once 1000 ms have passed, whether or not the card was removed.
            while (card.isPresent() && new Date().getTime() - start < t) {
                card = getController().getConnector().findCard(context.getMandantId(), context.getClientSystemId(), Optional.of(context.getWorkplaceId()),
                        Optional.ofNullable(ctId), Optional.of(slotId));
                if (card.isPresent()) {
                    // try to auto remove the card
                    if (getController().getTestCaseController().getActiveTestCase() != null && new Date().getTime() - start > 3000) {
                        try {
                            getController().getMailService().removeCard(card.get(), true);
                            card = Optional.empty();
                            continue;
                        } catch (ConfigurationException e) {
                            logger.error("Error auto remove a card", e);
                        }
                        break;
                    }
                    // The sleep happens only while the card is still present, so a card that
                    // disappears ends the loop without delay.
                    Thread.sleep(250);
                }
            }
            // When the card is still there after the wait, removeCard is tried with false, and a
            // failure is only logged at debug level. E4203 is thrown in either case.
            if (card.isPresent()) {
                try {
                    getController().getMailService().removeCard(card.get(), false);
                } catch (ConfigurationException e) {
                    logger.debug("Error deactivate card", e);
                }
                throw new ConnectorException(ConError.E4203_CARD_NOT_EJECTED);
            }
            result = ErrorStatusFactory.okStatus();
            callContext.succeeded();
            return result;
        } catch (RuntimeException | ConnectorException | InterruptedException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.cardTerminalServiceFault(this, e);
        } finally {
            // exiting gets the result, which is still null when the call failed.
            exiting(callContext, result);
        }
    }

    /**
     * Despite its name, this validates the caller context through ContextValidator, passing the
     * terminal id and no card handle. It is called inside the operations' try blocks, so anything
     * it throws becomes a fault.
     */
    protected void logOperation(ContextType context, String ctId, ConMethod method) {
        new ContextValidator(getController()).validateContext(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(),
                Optional.ofNullable(context.getUserId()), // UserId
                Optional.of(ctId), // ctId
                Optional.empty(), // card handle
                Optional.of(false),
                Optional.of(false),
                method);
    }
}
