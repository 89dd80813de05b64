/*
 * Serves the event-service operations of a card connector: card and terminal lookups, resource
 * information, and the subscribe, unsubscribe, renew and list cycle for event subscriptions. Every
 * operation follows the same frame. A CallContext is created before the try, and entering runs
 * first. The context is validated for the method, and the request is answered from the
 * controller's connector or event-service controller. succeeded is marked only after every output
 * is set. A RuntimeException or ConnectorException is recorded with failed and turned into a
 * FaultMessage by ErrorStatusFactory, and exiting always runs in finally.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.dranovia.connector.events.EventDefinition;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.ContextFilter;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.prinotor.puppetry.domain.runtime.Subscription;
import de.prinotor.puppetry.domain.runtime.SubscriptionInfo;
import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.cardservice.v8.Cards;
import de.dranovia.ws.conn.cardterminalinfo.v8.CardTerminalInfoType;
import de.dranovia.ws.conn.cardterminalinfo.v8.CardTerminals;
import de.dranovia.ws.conn.connectorcommon.v5.Connector;
import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.eventservice.v7.GetCardTerminals;
import de.dranovia.ws.conn.eventservice.v7.GetCardTerminalsResponse;
import de.dranovia.ws.conn.eventservice.v7.GetCards;
import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;
import de.dranovia.ws.conn.eventservice.v7.GetSubscription;
import de.dranovia.ws.conn.eventservice.v7.GetSubscriptionResponse;
import de.dranovia.ws.conn.eventservice.v7.RenewSubscriptionsResponse;
import de.dranovia.ws.conn.eventservice.v7.SubscriptionRenewal;
import de.dranovia.ws.conn.eventservice.v7.SubscriptionType;
import de.dranovia.ws.conn.eventservice.wsdl.v7.EventServicePortType;
import de.dranovia.ws.conn.eventservice.wsdl.v7.FaultMessage;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the connector's EventService. It provides information about
 * cards, card terminals and the connector and manages event subscriptions.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.eventservice.wsdl.v7.EventServicePortType")
public class EventServiceEndpoint extends AbstractConnectorService implements ServiceEndpointVersionInfo, EventServicePortType {

	private final static Logger logger = LoggerFactory.getLogger(EventServiceEndpoint.class);

	/**
	 * Create new EventService endpoint
	 * 
	 * @param controller
	 */
	public EventServiceEndpoint(PuppetryController controller) {
		// All later lookups go through getController(), so the controller passed here is the
		// single source of connector state and subscriptions.
		super(controller);
	}

	// ServiceEndpointVersionInfo
	
	@Override
	public String getName() {
		// Fixed service name reported through ServiceEndpointVersionInfo.
		return "EventService";
	}

	@Override
	public String getAbstract() {
		return "Der Systeminformationsdienst stellt Basisdiensten, Fachmodulen und Clientsystemen sowohl aktiv (Push-Mechanismus) wie passiv (Pull-Mechanismus) Informationen zur Verf\u00fcgung. Dabei erhebt er selbst keine Daten, sondern dient nur als zentraler Mechanismus, der von anderen Basisdiensten und Fachmodulen zur Verteilung und Bereitstellung derer Informationen verwendet werden kann.";
	}
	
	@Override
	public Version getVersion() {
		return new Version(7, 2, 0);
	}


	// GetCards

	@Override
	public GetCardsResponse getCards(GetCards parameter) throws FaultMessage {
		// The call record gets the method, the context, the optional terminal ID, no card handle
		// and the raw request; it is built outside the try so that catch and finally can both use
		// it.
		CallContext ctx = new CallContext(ConMethod.GET_CARDS, parameter.getContext(), Optional.ofNullable(parameter.getCtId()), Optional.empty(), parameter);
		// Created before the try so that exiting can receive it in finally even when a failure
		// leaves it without cards or status.
		GetCardsResponse response = new GetCardsResponse();
		
		try {
			entering(ctx);
			final ContextType context = parameter.getContext();
			// Authorization runs before the parameter checks, so a rejected context is reported
			// ahead of any syntax error in the request.
			checkAuthorization(context, ConMethod.GET_CARDS);

			final String mandantId = context.getMandantId();
			final String clientSystemId = context.getClientSystemId();
			// With mandantWide set, the workplace filter is dropped and cards at every workplace
			// of the mandant and client system are searched; otherwise only the caller's workplace
			// counts.
			final Optional<String> workplace = parameter.getMandantWide() ? Optional.empty() : Optional.of(context.getWorkplaceId());

			// A slot number only identifies a card together with a terminal, so slotId without
			// ctId is a syntax error (E4000).
			if(parameter.getCtId() == null && parameter.getSlotId() != null) {
				logger.error("SlotID is set but CtID not.");
				throw new ConnectorException(ConError.E4000_SYNTAX);
			}
			
			final Optional<String> ctId = Optional.ofNullable(parameter.getCtId());
			// An unknown ctId is rejected with E4096 instead of yielding an empty card list; the
			// lookup uses the same workplace scope as the card search below.
			if(ctId.isPresent()) {
				Optional<RuntimeTerminal> terminal = getController().getConnector().findTerminalByCtId(mandantId, clientSystemId, workplace, ctId.get());
				if(!terminal.isPresent()) {
					logger.error("CtID [{}] is unknown.", ctId.get());
					throw new ConnectorException(ConError.E4096_INVALID_TERMINAL_ID);
				}
			}
			
			// Both filters are optional, and an absent one means no restriction; the card type's
			// string value, or null, goes to CardType.tryParse, and its list is handed on to
			// findCards.
			final Optional<Integer> slotId = Optional.ofNullable(parameter.getSlotId() != null ? parameter.getSlotId().intValue() : null);
			final List<CardType> cardTypes = CardType.tryParse(parameter.getCardType() != null ? parameter.getCardType().value() : null);
			final List<PluggedCard> cards = getController().getConnector().findCards(mandantId, clientSystemId, workplace, ctId, slotId, cardTypes);

			// Each found card becomes one CardInfoType in the order findCards returned them; no
			// matches give an empty Cards element with OK status.
			final Cards toReturn = new Cards();
			for (PluggedCard pluggedCard : cards) {
				final CardInfoType cardInfo = ConnectorInfos.toCardInfo(pluggedCard);
				toReturn.getCard().add(cardInfo);
			}

			response.setCards(toReturn);
			response.setStatus(ErrorStatusFactory.okStatus());
			ctx.succeeded();
		} catch(RuntimeException | ConnectorException ex) {
			// Every failure, including the ConnectorExceptions thrown by the checks above, is
			// recorded before conversion, so the response is never returned on that path.
			ctx.failed(ex);
			throw ErrorStatusFactory.toFaultMessage(this, ex);
		} finally {
			// Runs on success and failure alike; after a failure it receives the response as far
			// as it was filled.
			exiting(ctx, response);
		}
		return response;
	}

	
	// GetResourceInformation

	@Override
	public void getResourceInformation(ContextType context, String ctId, BigInteger slotId, String iccsn, String cardHandle, Holder<Status> status, Holder<CardInfoType> cardInfo, Holder<CardTerminalInfoType> cardTerminalInfo, Holder<Connector> connector) throws FaultMessage {
		// Besides the usual fields, this validation also gets the user ID, terminal and card
		// handle; its last flag is true exactly when no card handle was given.
		CallContext cntx = new CallContext(ConMethod.GET_RESOURCE_INFORMATION, context, Optional.ofNullable(ctId), Optional.ofNullable(cardHandle), context, ctId, slotId, iccsn, cardHandle, status, cardInfo, cardTerminalInfo, connector);
		
		try {
			entering(cntx);

			// This syntax check comes before context validation, so a slot without a terminal is
			// E4000 whatever the context holds.
			if(slotId != null && ctId == null) {
				logger.error("slotId is set but ctId is not.");
				throw new ConnectorException(ConError.E4000_SYNTAX);
			}
			ContextValidator validator = new ContextValidator(getController());
			validator.validateContext(
					context.getMandantId(), 
					context.getClientSystemId(), 
					context.getWorkplaceId(),
					Optional.ofNullable(context.getUserId()),
					Optional.ofNullable(ctId),
					Optional.ofNullable(cardHandle),
					Optional.of(false),
					Optional.of(cardHandle == null),
					ConMethod.GET_RESOURCE_INFORMATION);
			
			final String mandantId = context.getMandantId();
			final String clientSystemId = context.getClientSystemId();
			final String workplace = context.getWorkplaceId();

			// Because && binds tighter than ||, card info is chosen when ctId and slotId are both
			// set, or when iccsn or cardHandle is set at all. For example, ctId "CT1" alone gives
			// terminal info, and with no terminal and no card key the connector itself is
			// described. Only one of the three holders is ever filled.
			if(ctId != null && slotId != null || iccsn != null || cardHandle != null) {
				cardInfo.value = getCardInfo(ctId, slotId, iccsn, cardHandle, mandantId, clientSystemId, workplace);
			} else if(ctId != null) {
				cardTerminalInfo.value = getCardTerminalInfo(ctId, mandantId, clientSystemId, workplace);
			} else {
				connector.value = ConnectorInfos.toConnector(getController().getConnector(), context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId());
			}
			
			// if everything is ok return success
			status.value = ErrorStatusFactory.okStatus();
			// Reached only after the chosen holder and status are both set.
			cntx.succeeded();
		} catch(RuntimeException | ConnectorException ex) {
			cntx.failed(ex);
			throw ErrorStatusFactory.toFaultMessage(this, ex);
		} finally {
			exiting(cntx);
		}
	}

	/**
	 * Resolves the terminal within the caller's workplace only; an unknown ctId raises E4007, and
	 * the info is built for that single workplace.
	 */
	private CardTerminalInfoType getCardTerminalInfo(String ctId, final String mandantId, final String clientSystemId, final String workplace) throws ConnectorException {
		
		Optional<RuntimeTerminal> terminal = getController().getConnector().findTerminalByCtId(mandantId, clientSystemId, Optional.of(workplace), ctId);
		
		if(terminal.isPresent()) {
			return ConnectorInfos.toTerminalInfo(terminal.get(), workplace);
		} else {
			throw new ConnectorException(ConError.E4007_INVALID_TERMINAL_ID);
		}
	}
	
	/**
	 * Picks the card by the first key given, in the order slot, ICCSN, card handle; the remaining
	 * keys only serve as cross-checks. It is called only when slotId with ctId, iccsn or
	 * cardHandle is set, so the last branch always has a card handle.
	 */
	private CardInfoType getCardInfo(String ctId, BigInteger slotId, String iccsn, String cardHandle, final String mandantId, final String clientSystemId, final String workplace) throws ConnectorException {

		Optional<PluggedCard> card;
		if(slotId != null) {
			Optional<RuntimeTerminal> rterm = getController().getConnector().findTerminalByCtId(mandantId, clientSystemId, Optional.of(workplace), ctId);
			if(!rterm.isPresent()) {
				throw new ConnectorException(ConError.E4007_INVALID_TERMINAL_ID);
			} else if(slotId.intValue() > rterm.get().getTerminalConfig().getNumberOfSlots()) {
				throw new ConnectorException(ConError.E4097_INVALID_SLOT_ID);
			} else {
				card = rterm.get().findCardBySlot(slotId.intValue());
				if(!card.isPresent()) {
					throw new ConnectorException(ConError.E4098_NO_CARD_IN_SLOT);
				}
			}
		} else if(iccsn != null) {
			card = getController().getConnector().findCard(mandantId, clientSystemId, workplace, iccsn);
			if(!card.isPresent()) {
				throw new ConnectorException(ConError.E4099_NO_CARD_FOR_ICCSN);
			} else if(cardHandle != null && !cardHandle.equals(card.get().getCardHandle())) {
				throw new ConnectorException(ConError.E4047_CARD_HANDLE_INVALID);
			}
			else if(ctId != null && !ctId.equals(card.get().getCtId())) {
				throw new ConnectorException(ConError.E4099_NO_CARD_FOR_ICCSN);
			}
		} else {
			// The card handle is looked up without a terminal restriction; a given ctId is
			// compared against the found card afterwards.
			card = getController().getConnector().findCard(mandantId, clientSystemId, workplace, cardHandle, Optional.empty());
			if(!card.isPresent()) {
				throw new ConnectorException(ConError.E4047_CARD_HANDLE_INVALID);
			} else if(ctId != null && !ctId.equals(card.get().getCtId())) {
				throw new ConnectorException(ConError.E4099_NO_CARD_FOR_ICCSN);
			}
		}

		// card is present on every path that gets here, because each absent case throws above.
		return ConnectorInfos.toCardInfo(card.get());
	}
	
	
	// GetCardTerminals

	@Override
	public GetCardTerminalsResponse getCardTerminals(GetCardTerminals parameter) throws FaultMessage {
		// No terminal or card handle is recorded, since this operation lists terminals rather than
		// addressing one.
		CallContext ctx = new CallContext(ConMethod.GET_CARD_TERMINALS, parameter.getContext(), parameter);
		GetCardTerminalsResponse response = new GetCardTerminalsResponse();
		
		try {
			entering(ctx);
			final ContextType context = parameter.getContext();
			checkAuthorization(context, ConMethod.GET_CARD_TERMINALS);

			final String mandantId = context.getMandantId();
			final String clientSystemId = context.getClientSystemId();
			// mandantWide widens the scope from the caller's workplace to the whole mandant and
			// client system, as in getCards.
			final Optional<String> workplace = parameter.getMandantWide() ? Optional.empty() : Optional.of(context.getWorkplaceId());

			// An empty terminal ID returns every terminal in scope instead of a single one.
			final List<RuntimeTerminal> terminals = getController().getConnector().findTerminalsByCtId(mandantId, clientSystemId, workplace, Optional.empty());

			final CardTerminals toReturn = new CardTerminals();
			for (RuntimeTerminal terminal : terminals) {
				final Terminal termCfg = terminal.getTerminalConfig();
				// Each terminal's info lists every workplace the terminal is assigned to, looked
				// up by its ctId, not only the caller's workplace.
				final CardTerminalInfoType terminalInfo = ConnectorInfos.toTerminalInfo(terminal, getController().getConnector().findWorkplacesByCtId(termCfg.getCtId()));
				toReturn.getCardTerminal().add(terminalInfo);
			}

			response.setCardTerminals(toReturn);
			response.setStatus(ErrorStatusFactory.okStatus());
			ctx.succeeded();
		} catch(RuntimeException | ConnectorException ex) {
			ctx.failed(ex);
			throw ErrorStatusFactory.toFaultMessage(this, ex);
		} finally {
			exiting(ctx, response);
		}
		return response;
	}

	
	// Subscribe

	@Override
	public void subscribe(ContextType context, SubscriptionType parameter, Holder<Status> status, Holder<String> subscriptionId, Holder<XMLGregorianCalendar> terminationTime) throws FaultMessage {
		CallContext cx = new CallContext(ConMethod.SUBSCRIBE, context, context, parameter, status, subscriptionId, terminationTime);
		// Set only after all request checks have passed and the controller has created the
		// subscription.
		SubscriptionInfo subscription;
		
		try {
			entering(cx);
			
			final Optional<String> topic = Optional.ofNullable(parameter.getTopic());
			if(topic.isPresent()) {
				final List<EventDefinition> eventDefinitions = getController().getEventServiceController().getEvents();
				boolean topicfound = false;
				// An empty topic string leaves topicfound false and is rejected like an unknown
				// topic.
				if(topic.get() != null && !topic.get().isEmpty()) {
					for (EventDefinition eventDef : eventDefinitions) {
						// Matching is by prefix: topic X is accepted when any known event code
						// starts with it, such as X/Y, so one topic can cover a group of events.
						if(eventDef.getCode().startsWith(topic.get())) {
							topicfound = true;
							break;
						}
					}
				}
				if(!topicfound) {
					final String msg = Formatter.format("The Topic [{}] is invalid!", new Object[]{topic.get()});
					logger.error(msg);
					throw new ConnectorException(ConError.E4000_SYNTAX, msg);
				}
			}
			
			final Optional<String> xPathFilter = Optional.ofNullable(parameter.getFilter());
			if(xPathFilter.isPresent()) {
				// The filter is compiled only to prove its syntax. The compiled expression is
				// discarded, and the raw string is passed to the controller.
				try {
					final Processor com = new Processor(false);
					final XPathCompiler xpc = com.newXPathCompiler();
					// The default namespace and the EVT prefix are bound to the same namespace, so
					// filter paths may name elements with or without the prefix.
					xpc.declareNamespace("", "http://ws.dranovia.de/conn/EventService/v7.2");
					xpc.declareNamespace("EVT", "http://ws.dranovia.de/conn/EventService/v7.2");
					xpc.compile(xPathFilter.get());
				} catch (SaxonApiException e) {
					final String msg = Formatter.format("The XPath expresion [{}] is invalid!", new Object[]{xPathFilter.get()});
					logger.error(msg, e);
					throw new ConnectorException(ConError.E4000_SYNTAX, msg);
				}
			}
			
			// A client-supplied subscription ID is refused with E4000; the ID in the reply always
			// comes from the controller.
			if(parameter.getSubscriptionID() != null) {
				final String msg = Formatter.format("Using the SubscriptionID element is not permitted!", new Object[]{xPathFilter.orElse(null)});
				logger.error(msg);
				throw new ConnectorException(ConError.E4000_SYNTAX, msg);
			}
			// This stays empty because a supplied termination time is rejected just below, so the
			// controller never receives a requested end time.
			Optional<XMLGregorianCalendar> terminationTimeInput = Optional.empty();
			if(parameter.getTerminationTime() != null) {
				final String msg = Formatter.format("Using the TerminationTime element is not permitted!", new Object[]{xPathFilter.orElse(null)});
				logger.error(msg);
				throw new ConnectorException(ConError.E4000_SYNTAX, msg);
			}

			// A malformed eventTo raises URISyntaxException, which the catch below turns into a
			// fault.
			final URI eventLocation = new URI(parameter.getEventTo());
			// No password is taken from the request, so the controller always gets an empty one.
			Optional<String> eventLocationPW = Optional.empty();

			// Here authorization follows the syntax checks, so a malformed request is reported
			// even for an unauthorized context.
			checkAuthorization(context, ConMethod.SUBSCRIBE);
			
			// The new subscription is scoped to the caller's mandant, client system and workplace.
			ContextFilter contextFilter = new ContextFilter(context.getMandantId(), Optional.of(context.getClientSystemId()), Optional.of(context.getWorkplaceId()));
			subscription = getController().getEventServiceController().subscribe(eventLocation, eventLocationPW, terminationTimeInput.map(t -> t.toGregorianCalendar().getTime()), contextFilter, topic, xPathFilter);
			
			// The controller's termination Date is converted through a GregorianCalendar in the
			// JVM's default time zone; DatatypeFactory.newInstance may throw
			// DatatypeConfigurationException, which is caught below.
			final GregorianCalendar c = new GregorianCalendar();
			c.setTime(subscription.getTerminationTime());
			final XMLGregorianCalendar x = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			
			// if everything is ok return success
			terminationTime.value = x;
			subscriptionId.value = subscription.getSubscriptionID();
			status.value = ErrorStatusFactory.okStatus();
			cx.succeeded();
		} catch(RuntimeException | ConnectorException | DatatypeConfigurationException | URISyntaxException ex) {
			cx.failed(ex);
			throw ErrorStatusFactory.toFaultMessage(this, ex);
		} finally {
			exiting(cx);
		}
	}

	// Unsubscribe

	@Override
	public Status unsubscribe(ContextType context, String subscriptionID, String eventTo) throws FaultMessage {
		// status stays null until every step succeeds, so exiting sees null after a failure.
		CallContext ctx = new CallContext(ConMethod.UNSUBSRIBE, context, context, subscriptionID, eventTo);
		Status status = null;
		
		try {
			entering(ctx);
			checkAuthorization(context, ConMethod.UNSUBSRIBE);
			final String mandantId = context.getMandantId();
			final String clientSystemId = context.getClientSystemId();
			// A subscription ID takes precedence and eventTo is consulted only when no ID is
			// given; a request with neither is E4000.
			if(subscriptionID != null) {
				// The ID must belong to a subscription of the caller's mandant and client system,
				// at any workplace; otherwise E4102 is raised with the ID formatted into its text.
				if(getController().getEventServiceController().findSubscriptions(Optional.of(subscriptionID), mandantId, clientSystemId, Optional.empty()).isEmpty()) {
					throw new ConnectorException(ConError.E4102_INVALID_SUBSCRIPTION_ID,
							Formatter.format(ConError.E4102_INVALID_SUBSCRIPTION_ID.getErrorText(), new Object[]{subscriptionID}));
				}
				getController().getEventServiceController().unsubscribe(subscriptionID);
			} else if(eventTo != null) {
				final URI endpoint = new URI(eventTo);
				for (Subscription sub : getController().getEventServiceController().findSubscriptions(Optional.empty(), mandantId, clientSystemId, Optional.empty())) {
					// Endpoints are compared by their string form, so every matching subscription
					// of the caller is removed; when none match, nothing is removed and the status
					// is still OK.
					if(sub.getEndpoint().toString().equals(endpoint.toString())) {
						getController().getEventServiceController().unsubscribe(sub.getInfo().getSubscriptionID());
					}
				}
			} else {
				throw new ConnectorException(ConError.E4000_SYNTAX);
			}
			
			// if everything is ok return success
			status = ErrorStatusFactory.okStatus();
			ctx.succeeded();
		} catch(RuntimeException | ConnectorException | URISyntaxException ex) {
			ctx.failed(ex);
			throw ErrorStatusFactory.toFaultMessage(this, ex);
		} finally {
			exiting(ctx, status);
		}
		return status;
	}
	
	// RenewSubscription

	@Override
	public void renewSubscriptions(ContextType context, List<String> subscriptionIDs, Holder<Status> status, Holder<RenewSubscriptionsResponse.SubscribeRenewals> subscriptionRenewals) throws FaultMessage {
		// Fills both holders in place; nothing is returned.
		CallContext ctx = new CallContext(ConMethod.RENEW_SUBSCRIPTIONS, context, context, subscriptionIDs, status, subscriptionRenewals);
		try {
			entering(ctx);
			checkAuthorization(context, ConMethod.RENEW_SUBSCRIPTIONS);
			final RenewSubscriptionsResponse.SubscribeRenewals result = new RenewSubscriptionsResponse.SubscribeRenewals();
			// IDs are renewed one by one in request order. An exception for one ID stops the loop
			// and leaves both holders unset, and the renew calls already made for earlier IDs are
			// not undone here. An empty list gives an empty result with OK status.
			for (String subscriptionID : subscriptionIDs) {
				SubscriptionInfo sub = getController().getEventServiceController().renewSubscription(subscriptionID);
				SubscriptionRenewal subscriptionRenewal = new SubscriptionRenewal();
				subscriptionRenewal.setSubscriptionID(sub.getSubscriptionID());
				GregorianCalendar c = new GregorianCalendar();
				c.setTime(sub.getTerminationTime());
				// Same Date-to-XML conversion as in subscribe, repeated for each renewed
				// subscription.
				XMLGregorianCalendar x = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
				subscriptionRenewal.setTerminationTime(x);
				result.getSubscriptionRenewal().add(subscriptionRenewal);
			}
			
			// if everything is ok return success
			subscriptionRenewals.value = result;
			status.value = ErrorStatusFactory.okStatus();
			ctx.succeeded();
		} catch(RuntimeException | ConnectorException | DatatypeConfigurationException ex) {
			ctx.failed(ex);
			throw ErrorStatusFactory.toFaultMessage(this, ex);
		} finally {
			exiting(ctx);
		}
	}

	
	// GetSubscription

	@Override
	public GetSubscriptionResponse getSubscription(GetSubscription parameters) throws FaultMessage {
		CallContext ctx = new CallContext(ConMethod.GET_SUBSCRIPTION, parameters.getContext(), parameters);
		GetSubscriptionResponse response = new GetSubscriptionResponse();
		
		try {
			entering(ctx);
			final ContextType context = parameters.getContext();
			checkAuthorization(context, ConMethod.GET_SUBSCRIPTION);

			final Optional<String> subscriptionID = Optional.ofNullable(parameters.getSubscriptionID());
			final String mandantId = context.getMandantId();
			final Boolean mandantWide = parameters.getMandantWide();
			final String clientSystemId = context.getClientSystemId();
			// When mandantWide is set, subscriptions from all workplaces of the mandant and client
			// system are listed; otherwise only those for the caller's workplace.
			final Optional<String> workplace = mandantWide ? Optional.empty() : Optional.of(context.getWorkplaceId());

			// An absent subscriptionID lists every subscription in scope; a given one narrows the
			// result to that ID.
			final List<Subscription> subscriptions = getController().getEventServiceController().findSubscriptions(subscriptionID, mandantId, clientSystemId, workplace);

			final GetSubscriptionResponse.Subscriptions toReturn = new GetSubscriptionResponse.Subscriptions();
			for (Subscription sub : subscriptions) {
				SubscriptionType subscriptionResult = new SubscriptionType();
				subscriptionResult.setEventTo(sub.getEndpoint().toString());
				subscriptionResult.setSubscriptionID(sub.getInfo().getSubscriptionID());
				GregorianCalendar c = new GregorianCalendar();
				c.setTime(sub.getInfo().getTerminationTime());
				XMLGregorianCalendar x = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
				subscriptionResult.setTerminationTime(x);
				// An absent topic or XPath filter is written as null, so each entry echoes exactly
				// what was stored at subscribe time.
				subscriptionResult.setTopic(sub.getTopicFilter().orElse(null));
				subscriptionResult.setFilter(sub.getxPathFilter().orElse(null));
				toReturn.getSubscription().add(subscriptionResult);
			}

			response.setSubscriptions(toReturn);
			response.setStatus(ErrorStatusFactory.okStatus());
			ctx.succeeded();
		} catch(RuntimeException | ConnectorException | DatatypeConfigurationException ex) {
			ctx.failed(ex);
			throw ErrorStatusFactory.toFaultMessage(this, ex);
		} finally {
			exiting(ctx, response);
		}
		return response;
	}

	// PROTECTED

	protected void checkAuthorization(ContextType context, ConMethod mth) {
		// Validates only mandant, client system and workplace for the given method, building a
		// fresh validator on each call. The method declares no checked exception, so any rejection
		// must arrive as a RuntimeException, which the calling operations turn into a fault.
		ContextValidator validator = new ContextValidator(getController());
		validator.validateContext(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(), mth);
	}
	
}
