/*
 * Keeps an in-memory registry of event subscriptions, indexed both by subscription id and by
 * endpoint URI, and delivers events to the endpoints whose subscriptions match. Subscriptions
 * enter through subscribe and leave through unsubscribe, unsubscribeEndpoint or expiry. An
 * endpoint's first subscription adds it to the persisted listener list in EventServiceData, and
 * removing it takes it off that list. sendEventValues builds the event parameters, stores them per
 * topic, logs them and records error states, then filters subscriptions by topic, client context
 * and XPath and hands each target to deliverEvent, which sends on its own thread and counts
 * failures per subscription id. start announces BOOTUP_COMPLETE to the stored listeners and resets
 * all registry state.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.dranovia.connector.PortFactory;
import de.prinotor.dranovia.connector.events.CardEvent;
import de.prinotor.dranovia.connector.events.CertEventType;
import de.prinotor.dranovia.connector.events.EpaEvent;
import de.prinotor.dranovia.connector.events.EventDefinition;
import de.prinotor.dranovia.connector.events.EventDocument;
import de.prinotor.dranovia.connector.events.KsrEvent;
import de.prinotor.dranovia.connector.events.LogEventType;
import de.prinotor.dranovia.connector.events.MgmEventType;
import de.prinotor.dranovia.connector.events.NetworkEventType;
import de.prinotor.dranovia.connector.events.OperationalStateEvent;
import de.prinotor.dranovia.connector.events.TerminalEvent;
import de.prinotor.dranovia.connector.events.VsdmEvent;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.controller.errors.EventClient;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.EventServiceConfig;
import de.prinotor.puppetry.domain.config.EventServiceData;
import de.prinotor.puppetry.domain.config.Params;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.ContextFilter;
import de.prinotor.puppetry.domain.runtime.ErrorState;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.prinotor.puppetry.domain.runtime.Subscription;
import de.prinotor.puppetry.domain.runtime.SubscriptionInfo;
import de.dranovia.ws.conn.eventservice.v7.Event;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for the EventService storage.
 */
public class EventServiceController {
  private final static Logger LOGGER = LoggerFactory.getLogger(EventServiceController.class);

  /**
   * Holds every value of the ten event enums, in the order the static block adds them; findEvent
   * returns the first match in this order.
   */
  private static final List<EventDefinition> ALL_EVENTS = new ArrayList<>();
  
  static {
    ALL_EVENTS.addAll(Arrays.asList(CardEvent.values()));
    ALL_EVENTS.addAll(Arrays.asList(EpaEvent.values()));
    ALL_EVENTS.addAll(Arrays.asList(KsrEvent.values()));
    ALL_EVENTS.addAll(Arrays.asList(LogEventType.values()));
    ALL_EVENTS.addAll(Arrays.asList(MgmEventType.values()));
    ALL_EVENTS.addAll(Arrays.asList(NetworkEventType.values()));
    ALL_EVENTS.addAll(Arrays.asList(CertEventType.values()));
    ALL_EVENTS.addAll(Arrays.asList(OperationalStateEvent.values()));
    ALL_EVENTS.addAll(Arrays.asList(TerminalEvent.values()));
    ALL_EVENTS.addAll(Arrays.asList(VsdmEvent.values()));
  }
  
  /** Connector for boot-up notification */
  private final RuntimeConnector connector;
  /**
   * Receives one entry per event code with its parameters, plus the target endpoints when the
   * event is actually delivered.
   */
  private final CallLogController callLog;

  private final ConnectorTlsHelper sslFactoryProvider;
  /**
   * Not final because start rebuilds it; delivery threads read the field at send time, so they use
   * whichever factory is current then.
   */
  private SSLSocketFactory sslSocketFactory;

  /** list of subscriptions identified by subscriptionId */
  private final Map<String, List<Subscription>> subscriptionsById = new HashMap<>();

  /** list of subscription identifiers identified by endpoint-URI */
  private final Map<URI, List<String>> subscriptionIdsByEndpoint = new HashMap<>();

  /**
   * Failed-delivery count per subscription id. It is concurrent because delivery threads update it
   * outside the controller lock. It is reset to 0 on success and removed once the count passes
   * maxRetry.
   */
  private final Map<String, Integer> retryCounts = new ConcurrentHashMap<>();

  /**
   * Supplies maxRetry and the socket timeout for deliveries; loaded once under key "1".
   */
  private final EventServiceConfig eventServiceConfig;

  /**
   * Persisted listener URIs and the last parameter values per topic code; every change to it is
   * followed by saveRuntimeData.
   */
  private EventServiceData eventServiceData;

  /**
   * The SSL factory is built first, so a failure aborts construction with ConfigurationException
   * before any configuration is loaded. A missing stored EventServiceData falls back to an empty
   * instance.
   */
  public EventServiceController(RuntimeConnector connector,
                                CallLogController callLog,
                                ConnectorTlsHelper sslFactoryProvider) throws ConfigurationException {
    this.connector = connector;
    this.callLog = callLog;
    this.sslFactoryProvider = sslFactoryProvider;
    initSslSocketFactory();
    eventServiceConfig = ConfigurationManager.getInstance().load(EventServiceConfig.class, "1");
    eventServiceData = ConfigurationManager.getInstance().load(EventServiceData.class, "1");
    if (eventServiceData == null) {
      eventServiceData = new EventServiceData();
    }
  }

  /**
   * Wraps IllegalArgumentException and GeneralSecurityException in ConfigurationException. The
   * constructor propagates it, while start only logs it, leaving the previous factory in place
   * because the assignment never happens.
   */
  private void initSslSocketFactory() throws ConfigurationException {
    try {
      sslSocketFactory = sslFactoryProvider.createSocketFactory();
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      LOGGER.error("Could not establish a SSLSocketFactory", e);
      throw new ConfigurationException("Could not establish a SSLSocketFactory", e);
    }
  }

  /**
   * The steps run in a set order: the stored listeners are read before anything is cleared, then
   * the registries and retry counts are emptied, then the boot-up event goes to the list that was
   * read, and finally the emptied listener list is persisted.
   */
  public synchronized void start() {
    LOGGER.debug("initialize()...");
    try {
      initSslSocketFactory();
    } catch (ConfigurationException e) {
      LOGGER.warn("Could not establish a SSLSocketFactory to send BootUp-Event", e);
    }
    List<URI> registeredServices = eventServiceData.getEventServiceListeners();
    // This clear is not saved; the save happens in clearEventServiceListeners after the boot-up
    // event has been sent.
    eventServiceData.clearEventServiceListener();
    subscriptionIdsByEndpoint.clear();
    subscriptionsById.clear();
    retryCounts.clear();
    sendBootUpEvent(registeredServices);

    // A RuntimeException while persisting is only logged, so start still completes.
    try {
      clearEventServiceListeners();
    } catch (RuntimeException e) {
      LOGGER.error("Unable to clear registered listeners after connector reboot. Reason: " + e.getMessage(),
              e);
    }
    LOGGER.debug("initialize()... Done [void]");
  }

  /**
   * When events are suppressed or the connector is off, only a call-log entry without endpoints is
   * written. Otherwise the default event URL, if set, is appended to the list passed in. The event
   * is logged with all targets and sent to each one separately, so one failing endpoint does not
   * stop the others.
   */
  private void sendBootUpEvent(List<URI> registeredServices) {
    if (connector.getConnectorConfig().isSuppressEvents()
            || !connector.getConnectorConfig().isOn()) {
      callLog.log(OperationalStateEvent.BOOTUP_COMPLETE.getCode(), new Params());
      return;
    }

    String defaultEventUrl = connector.getConnectorConfig().getDefaultEventUrl();
    try {
      if (defaultEventUrl != null && !defaultEventUrl.isEmpty()) {
        registeredServices.add(new URI(defaultEventUrl));
      }
    } catch (URISyntaxException e) {
      // An unparsable default URL is logged and skipped; the stored listeners still get the event.
      LOGGER.error("Could not use defaultEventUrl because it is not a valid URI", e);
    }
    callLog.log(OperationalStateEvent.BOOTUP_COMPLETE.getCode(), new Params(), registeredServices);
    if (!registeredServices.isEmpty()) {
      for (URI endpoint : registeredServices) {
        try {
          EventDocument event = PortFactory.buildEvent(OperationalStateEvent.BOOTUP_COMPLETE, "");
          // Passing maxRetry 0 makes deliverEvent skip the retry limit, so every boot-up attempt
          // is sent. All attempts share the retry key "" and are not unsubscribeable.
          deliverEvent(event, new Event.Message.Parameter[0], 0, "", endpoint, false);
        } catch (RuntimeException e) {
          LOGGER.error("Unable to send BOOTUP/BOOTUP_COMPLETE event to endpoint " + endpoint + ". Reason: "
                  + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Subscribes using ContextElement.
   */
  public synchronized SubscriptionInfo subscribe(URI endpoint, Optional<String> subscriptionId,
                                    Optional<Date> terminationTime, ContextFilter filter,
                                    Optional<String> topicFilter, Optional<String> xPathFilter) {

    // Expired entries are purged first so that they cannot be returned as a reusable subscription
    // below.
    removeExpiredSubscriptions();

    // The info, with a fresh UUID when no id is given, is built before the lookup, so it is
    // discarded when an equal subscription already exists.
    SubscriptionInfo info = createSubscriptionInfo(subscriptionId, terminationTime);
    final Subscription subscription = new Subscription(endpoint, info, filter, topicFilter, xPathFilter);
    List<String> subscriptionIds = subscriptionIdsByEndpoint.get(endpoint);
    // lookup possibly re-used subscription info
    if (subscriptionIds != null && !subscriptionIds.isEmpty()) {
      // Equality is decided by Subscription.equals. When it matches, the existing info is returned
      // and neither map nor the listener list changes.
      for (String subId : subscriptionIds) {
        for (Subscription existingSubscription : subscriptionsById.get(subId)) {
          if (existingSubscription.equals(subscription)) {
            return existingSubscription.getInfo();
          }
        }
      }
    }

    // Only the first subscription for an endpoint creates its id list and registers the endpoint
    // as a persisted listener.
    if (subscriptionIds == null) {
      subscriptionIds = new ArrayList<>();
      subscriptionIdsByEndpoint.put(endpoint, subscriptionIds);
      addListener(endpoint);
    }

    // Prevents listing the same id twice for an endpoint when a caller reuses an id.
    if (!subscriptionIds.contains(info.getSubscriptionID())) {
      subscriptionIds.add(info.getSubscriptionID());
    }

    // One id can hold several subscriptions, for example the same id supplied again with different
    // filters, and each is kept in the id's list.
    subscriptionsById.computeIfAbsent(info.getSubscriptionID(), k -> new ArrayList<>()).add(subscription);

    LOGGER.info("Registered a new subscription using id {} and termination time {}.",
            info.getSubscriptionID(), info.getTerminationTime());
    return info;
  }

  /**
   * Drops every subscription under the id at once. An unknown id throws E4102 before the endpoint
   * map is touched.
   */
  public synchronized void unsubscribe(String subscriptionId) throws ConnectorException {
    if (subscriptionsById.remove(subscriptionId) == null) {
      throw new ConnectorException(ConError.E4102_INVALID_SUBSCRIPTION_ID,
              Formatter.format(ConError.E4102_INVALID_SUBSCRIPTION_ID.getErrorText(), subscriptionId));
    }

    // Every endpoint is scanned because one id may be listed under several endpoints.
    List<URI> endpoints = subscriptionIdsByEndpoint.entrySet()
                                                   .parallelStream()
                                                   .filter(e -> e.getValue().contains(subscriptionId))
                                                   .map(Map.Entry::getKey)
                                                   .collect(Collectors.toList());
    for (URI endpoint : endpoints) {
      List<String> subscriptions = subscriptionIdsByEndpoint.get(endpoint);
      subscriptions.remove(subscriptionId);
      // An endpoint left without ids loses both its map entry and its persisted listener
      // registration.
      if (subscriptions.size() == 0) {
        subscriptionIdsByEndpoint.remove(endpoint);
        removeListener(endpoint);
      }
    }
    LOGGER.info("Unregistered subscription identified by {}", subscriptionId);
  }

  public synchronized void unsubscribeEndpoint(URI endpoint) {
    // Every id of the endpoint loses the subscriptions of this endpoint, and an id left with none
    // is dropped from subscriptionsById. The listener is removed even when the
    // endpoint had no subscriptions.
    List<String> subscriptionIds = subscriptionIdsByEndpoint.remove(endpoint);
    if (subscriptionIds != null) {
      for (String subscriptionId : subscriptionIds) {
        List<Subscription> subscriptions = subscriptionsById.get(subscriptionId);
        if (subscriptions != null) {
          subscriptions.removeIf(s -> endpoint.equals(s.getEndpoint()));
          if (subscriptions.isEmpty()) {
            subscriptionsById.remove(subscriptionId);
          }
        }
      }
    }
    removeListener(endpoint);
  }

  /**
   * Expired subscriptions are removed first, so renewing an id that has already expired throws
   * E4102 instead of reviving it. The new termination time is now plus the configured subscription
   * termination time, and the returned info keeps the same id.
   */
  public synchronized SubscriptionInfo renewSubscription(String subscriptionId) throws ConnectorException {
    removeExpiredSubscriptions();

    SubscriptionInfo info = createSubscriptionInfo(Optional.of(subscriptionId), Optional.empty());

    List<Subscription> subscriptions = subscriptionsById.get(subscriptionId);
    if (subscriptions != null) {
      List<Subscription> updated = new ArrayList<>();
      for (Subscription subscription : subscriptions) {
        // Copies are built because the info is replaced wholesale; the endpoint and all three
        // filters are carried over unchanged.
        updated.add(new Subscription(subscription.getEndpoint(), info, subscription.getContextFilter(),
                subscription.getTopicFilter(), subscription.getxPathFilter()));
        // The map entry points at the list of copies, which is complete once the loop ends.
        subscriptionsById.put(subscriptionId, updated);
      }
    } else {
      throw new ConnectorException(ConError.E4102_INVALID_SUBSCRIPTION_ID,
              Formatter.format(ConError.E4102_INVALID_SUBSCRIPTION_ID.getErrorText(), subscriptionId));
    }
    return info;
  }

  /**
   * Find subscriptions by subscription id or by context.
   */
  public synchronized List<Subscription> findSubscriptions(Optional<String> subscriptionId, String principalId,
                                              String clientSystemId, Optional<String> workplaceId) throws ConnectorException {
    // With an id, only that id's entries are taken, without an expiry check. Without an id, every
    // non-expired subscription is taken, and the purge runs as a side effect.
    final List<Subscription> subs;
    if (subscriptionId.isPresent()) {
      subs = subscriptionsById.get(subscriptionId.get());
    } else {
      subs = removeExpiredSubscriptions();
    }

    // The list can be null only for an unknown id, since removeExpiredSubscriptions always returns
    // a list. A null principalId or clientSystemId becomes empty and does not restrict the result.
    if (subs != null) {
      return subs.parallelStream()
                 .filter(new ContextFilterPredicate(Optional.ofNullable(principalId), Optional.ofNullable(clientSystemId),
                         workplaceId))
                 .collect(Collectors.toList());
    } else {
      throw new ConnectorException(ConError.E4102_INVALID_SUBSCRIPTION_ID,
              Formatter.format(ConError.E4102_INVALID_SUBSCRIPTION_ID.getErrorText(), subscriptionId));
    }
  }

  /**
   * Remove subscriptions that have been expired.
   *
   * @return The remaining subscriptions.
   */
  public synchronized List<Subscription> removeExpiredSubscriptions() {
    // A termination time that is not after now counts as expired, so an entry ending exactly now
    // is removed. The ids are collected first and unsubscribed after the loop, so
    // subscriptionsById is not modified while it is being iterated.
    List<Subscription> remainingSubscriptions = new ArrayList<>();
    Date now = new Date();
    List<String> expiredSubscriptions = new ArrayList<>();
    for (String subscriptionId : subscriptionsById.keySet()) {
      for (Subscription subscription : subscriptionsById.get(subscriptionId)) {
        if (!subscription.getInfo().getTerminationTime().after(now)) {
          String id = subscription.getInfo().getSubscriptionID();
          LOGGER.info("Subscription identified by {} has exceeded termination time. " +
                  "The subscription will be removed.", id);
          expiredSubscriptions.add(id);
          continue;
        }
        remainingSubscriptions.add(subscription);
      }
    }
    for (String subscriptionId : expiredSubscriptions) {
      try {
          // unsubscribe drops the whole id, including any entries under it that were added to the
          // returned list. An id with several expired entries appears more than once; the later
          // calls find it gone, and the resulting ConnectorException is only logged.
          unsubscribe(subscriptionId);
      } catch (ConnectorException e) {
        LOGGER.error("Could not unsubscribe subscription [{}]", subscriptionId, e);
      }
    }
    return remainingSubscriptions;
  }

  /**
   * Gets topic parameter values for a given topic name.
   */
  public synchronized Map<String, String> getTopicParamValues(EventDefinition event) {
    // Returns one entry per main parameter name, taken from the Params last stored for this topic
    // code by sendEventValues. For example, for a topic never sent, every name maps to null.
    String[] mainParameterNames = event.getMainParameterNames();
    Map<String, String> paramValues = new HashMap<>();
    Params events = eventServiceData.getTopicToParamValuesMap().get(event.getCode());
    for (String parameterName : mainParameterNames) {
      paramValues.put(parameterName, events != null? events.getParams().get(parameterName) : null);
    }
    return paramValues;
  }

  /**
   * Sends event to all targets defined by the given topic.
   *
   * @param topic            Event to describe a specific topic like "CETP/CARDS/CARD_REMOVED".
   */
  public void sendEvent(EventDefinition topic,
                         Optional<Client> client, Map<String, String> mainTopicParams) throws ControllerException {
    // BOOTUP_COMPLETE takes the boot-up path, ignores mainTopicParams and goes to the stored
    // listeners.
    if (topic == OperationalStateEvent.BOOTUP_COMPLETE) {
      sendBootUpEvent(eventServiceData.getEventServiceListeners());
    } else {
      String[] parameterNames = topic.getMainParameterNames();
      String[] parameterValues = new String[parameterNames.length];
      // Values are placed in main-parameter order; a name missing from the map gives null, which
      // sendEventValues skips.
      for (int i = 0; i < parameterNames.length; i++) {
        parameterValues[i] = mainTopicParams.get(parameterNames[i]);
      }
      sendEventValues(topic, client, parameterValues);
    }
  }

  /**
   * Sends event to all targets defined by the given topic.
   *
   * @param eventDefinition Event to describe a specific topic like "CETP/CARDS/CARD_REMOVED".
   * @param clientSystemId  Target client system.
   * @param values          Parameter values mapped to the parameter names, returned by {@link
   *                        EventDefinition#getParameterNames()}.
   */
  public void sendEventValues(EventDefinition eventDefinition, Optional<Client> clientSystemId,
                              String... values) throws ControllerException {
    LOGGER.debug("sendEvent({}, {}...", eventDefinition, values);
    try {
      String[] parameterNames = eventDefinition.getParameterNames();
      String[] parameterVariables = eventDefinition.getDescriptions();

      // The parameter names must cover the values followed by the descriptions. For example, 3
      // names with 2 values require exactly 1 description, otherwise IllegalArgumentException is
      // thrown and then wrapped in ControllerException.
      if (parameterNames == null || !(parameterNames.length == values.length + parameterVariables.length)) {
        throw new IllegalArgumentException("The given parameter values do not match "
                + "the required parameter names.");
      }

      Params params = new Params();
      // parameter values replacing existing params
      for (int i = 0; i < parameterNames.length; i++) {
        // fixed params and topic variables
        if (i < values.length) {
          // A null value leaves its name out of params, so a later description can still contain
          // the literal "$name".
          if (values[i] != null) {
            params.addParam(parameterNames[i], values[i]);
          }
        } else {
          // "$key" placeholders are filled from the values already added. For example, with
          // CardHandle=abc, "Card $CardHandle" becomes "Card abc". quoteReplacement makes '$' or
          // '\' inside a value literal.
          String description = parameterVariables[i - values.length];
          for (String key : params.getParams().keySet()) {
            description = description.replaceAll("\\$" + key, Matcher.quoteReplacement(params.getParams().get(key)));
          }
          params.addParam(parameterNames[i], description);
        }
      }

      // The method itself is unsynchronized, but storing and saving the topic params takes the
      // controller lock, as other writers of eventServiceData do.
      synchronized (this) {
        eventServiceData.setTopicParamValues(eventDefinition.getCode(), params);
        saveRuntimeData();
      }

      // Logging and error-state recording happen even when the event is not shown to the user or
      // delivery is suppressed.
      if (eventDefinition.getRecorded()) {
        logEvent(eventDefinition, params);
      }
      if (eventDefinition instanceof OperationalStateEvent) {
        recordErrorState((OperationalStateEvent) eventDefinition, params);
      }
      if (eventDefinition.getShownToUser()) {
        List<Subscription> targetSubscriptions;
        // When suppressed or switched off, only the call log records the event, without endpoints.
        if (connector.getConnectorConfig().isSuppressEvents() || !connector.getConnectorConfig().isOn()) {
          callLog.log(eventDefinition.getCode(), params);
        } else {
          int maxRetry = eventServiceConfig.getMaxRetry();
          targetSubscriptions = findMatchingSubscriptions(eventDefinition, clientSystemId, params);
          String defaultEventUrl = connector.getConnectorConfig().getDefaultEventUrl();
          // The default URL gets a throwaway subscription with a fresh UUID and no termination
          // time. Its retry count therefore starts at 0 for every event and never reaches
          // maxRetry. An invalid URL raises URISyntaxException and becomes a ControllerException.
          if (defaultEventUrl != null && !defaultEventUrl.isEmpty()) {
            String subscriptionId = UUID.randomUUID().toString();
            targetSubscriptions.add(new Subscription(new URI(defaultEventUrl),
                    new SubscriptionInfo(subscriptionId, null), null, null, null));
          }
          callLog.log(eventDefinition.getCode(), params,
                  targetSubscriptions.stream()
                                     .map(Subscription::getEndpoint)
                                     .collect(Collectors.toList()));
          // Each target is delivered on its own thread, keyed by its subscription id for retry
          // counting; the method returns before any delivery completes.
          for (Subscription targetSub : targetSubscriptions) {
            URI targetURI = targetSub.getEndpoint();
            sendEventToEndpoint(eventDefinition, params, maxRetry, targetSub.getInfo().getSubscriptionID(),
                    targetURI, true);
          }
        }
      }
    } catch (RuntimeException | URISyntaxException e) {
      LOGGER.error("Could not send event [{}] width parameter values [{}]", eventDefinition, values, e);
      throw new ControllerException(e);
    } finally {
      LOGGER.debug("sendEvent({}, {}... Done[void]", eventDefinition, values);
    }
  }

  /**
   * For each id, expired entries are unsubscribed first, which drops the whole id, and the id is
   * skipped if it is gone. The remaining entries then pass the topic, context and XPath filters in
   * turn, with trace logging of how many each filter removes.
   */
  protected synchronized List<Subscription> findMatchingSubscriptions(EventDefinition eventDefinition,
                                                         Optional<Client> clientSystemId,
                                                         Params params) {
    List<Subscription> targetSubscriptions = new ArrayList<>();
    // A copy of the key set is iterated because unsubscribe removes keys during the loop.
    for (String subscriptionId : new ArrayList<>(subscriptionsById.keySet())) {
      List<Subscription> subscriptions = subscriptionsById.get(subscriptionId);
      int n = subscriptions.size();
      LOGGER.trace("{}: Starting evaluation with {} substriptions.", subscriptionId, n);
      // The expired entries are collected before any unsubscribe call. Several expired entries
      // under one id make the later calls throw E4102, which is only logged.
      subscriptions.parallelStream()
      .filter(subscription -> subscription.getInfo().getTerminationTime().before(new Date()))
      .collect(Collectors.toList())
      .stream()
      .forEach(subscription -> {
        try {
          unsubscribe(subscription.getInfo().getSubscriptionID());
        } catch (ConnectorException e) {
          LOGGER.error("Could not remove expired subscription [{}]",
              subscription.getInfo().getSubscriptionID(), e);
        }
      });
      if (!subscriptionsById.containsKey(subscriptionId)) {
        continue;
      }

      // topic and everything else
      List<Subscription> filtered = subscriptions.parallelStream()
                                                 .filter(new TopicFilterPredicate(eventDefinition))
                                                 .collect(Collectors.toList());
      if (n != filtered.size()) {
        LOGGER.trace("{}: Topic filter removed {} substriptions from the list.",
                subscriptionId, n - filtered.size());
        n = filtered.size();
      }

      filtered = filtered.parallelStream()
                         .filter(new ContextFilterPredicate(clientSystemId))
                         .collect(Collectors.toList());
      if (n != filtered.size()) {
        LOGGER.trace("{}: Context filter removed {} substriptions from the list.",
                subscriptionId, n - filtered.size());
        n = filtered.size();
      }

      filtered = filtered.parallelStream()
                         .filter(new XPathFilterPredicate(eventDefinition, subscriptionId, params))
                         .collect(Collectors.toList());
      if (n != filtered.size()) {
        LOGGER.trace("{}: XPath filter removed {} substriptions from the list.",
                subscriptionId, n - filtered.size());
      }

      LOGGER.trace("{}: Evaluation results in {} substriptions.", subscriptionId, filtered.size());
      targetSubscriptions.addAll(filtered);
    }
    return targetSubscriptions;
  }

  /**
   * Null values are left out; the order follows the iteration order of the Params map.
   */
  private Event.Message.Parameter[] toParameters(Params params) {
    List<Event.Message.Parameter> parameters = new ArrayList<>();
    for (String key : params.getParams().keySet()) {
      String value = params.getParams().get(key);
      if (value != null) {
        Event.Message.Parameter parameter = new Event.Message.Parameter();
        parameter.setKey(key);
        parameter.setValue(value);
        parameters.add(parameter);
      }
    }
    return parameters.toArray(new Event.Message.Parameter[parameters.size()]);
  }

  private void sendEventToEndpoint(EventDefinition eventType, Params params, int maxRetry,
                                   String subscriptionId, URI targetURI, boolean isUnsubscribeable) {
    Event.Message.Parameter[] parameters = toParameters(params);
    EventDocument event = PortFactory.buildEvent(eventType, subscriptionId, parameters);
    deliverEvent(event, parameters, maxRetry, subscriptionId, targetURI, isUnsubscribeable);
  }

  /**
   * The authentication mechanism, client behaviour and socket timeout are read on the calling
   * thread. Only the SSL factory and the retry count are read inside the delivery thread.
   */
  private void deliverEvent(EventDocument event, Event.Message.Parameter[] parameters,
                            int maxRetry, String subscriptionId, URI targetURI,
                            boolean isUnsubscribeable) {
    final AuthenticationMechanism cetpAuthenticationMechanism =
            connector.getConnectorConfig().getCetpAuthenticationMechanism();
    // EventClient.of picks the sending client from the configured event client behaviour.
    final EventClient ProtocolVersion = EventClient.of(connector.getConnectorConfig().getEventClientBehaviour());
    final int socketTimeout = eventServiceConfig.getSocketTimeOut();

    final Thread deliveryThread = new Thread(() -> {
      int retryCount = retryCounts.getOrDefault(subscriptionId, 0);
      // With maxRetry 3, failures raise the count 0→1→2→3→4; the fifth delivery for that id sees 4
      // > 3, sends nothing, unsubscribes the endpoint if allowed, and clears the count. A maxRetry
      // of 0 or less disables this check.
      if (maxRetry > 0 && retryCount > maxRetry) {
        if (isUnsubscribeable) {
          unsubscribeUnavailable(subscriptionId, targetURI, retryCount);
        }
        retryCounts.remove(subscriptionId);
      } else {
        try {
          ProtocolVersion.send(event, targetURI, cetpAuthenticationMechanism, sslSocketFactory,
                  socketTimeout);
          // A success resets the count. Only RuntimeException and IOException are counted; other
          // throwables end the thread without updating the count.
          retryCounts.put(subscriptionId, 0);
        } catch (RuntimeException | IOException e) {
          LOGGER.warn("Unable to send event " + event.getTopic() + " to endpoint " + targetURI +
                  ". Reason: " + e.getMessage(), e);
          retryCounts.merge(subscriptionId, 1, Integer::sum);
        }
      }
    });
    deliveryThread.start();
  }

  private void recordErrorState(OperationalStateEvent event, Params params) {
    String severity = event.getSeverity().value();
    String eventType = event.getEventType().value();
    Date lastUpdate = new Date();
    // The description is the code after its first '/', for example "X/Y" gives "Y". A code without
    // '/' gives index -1+1 = 0, which keeps the whole code.
    String description = event.getCode().substring(event.getCode().indexOf("/") + 1);
    boolean status = true;
    for (String key : params.getParams().keySet()) {
      // The status defaults to true. A "Value" parameter, matched ignoring case, overrides it;
      // parseBoolean yields false for anything other than "true" ignoring case.
      if (key.equalsIgnoreCase("Value")) {
        status = Boolean.parseBoolean(params.getParams().get(key));
      }
      description = description.replaceAll("\\$" + key, Matcher.quoteReplacement(params.getParams().get(key)));
    }
    ErrorState errorState = new ErrorState(description, severity, eventType, status, lastUpdate);
    connector.addErrorStates(errorState);
  }

  private void unsubscribeUnavailable(String subscriptionId, URI endpoint, int retryCount) {
    // Runs on a delivery thread and drops the whole endpoint, not just this id; the lock is taken
    // through the synchronized unsubscribeEndpoint.
    unsubscribeEndpoint(endpoint);
    LOGGER.warn("Automatically unsubscribled event subscription [{}, {}] " +
            "due to unavailability of service endpoint [retries: {}/max retries: {}].",
            subscriptionId, endpoint, retryCount, eventServiceConfig.getMaxRetry());
  }

  private void logEvent(EventDefinition topic, Params params) {
    if (topic.getRecorded()) {
      // The severity picks the log level, and the topic's marker is attached. Severities without a
      // case log nothing.
      switch (topic.getSeverity()) {
        case INFO:
          LOGGER.info(topic.getMarker(), describeEvent(topic, params));
          break;
        case WARNING:
          LOGGER.warn(topic.getMarker(), describeEvent(topic, params));
          break;
        case ERROR:
        case FATAL:
          LOGGER.error(topic.getMarker(), describeEvent(topic, params));
          break;
      }
    }
  }

  private String describeEvent(EventDefinition topic, Params params) {
    // Produces for example "Type='A', Severity='INFO', Topic='X/Y', Key='v'", with parameters in
    // Params map order.
    StringBuilder sb = new StringBuilder();
    sb.append("Type='").append(topic.getEventType()).append("', ");
    sb.append("Severity='").append(topic.getSeverity()).append("', ");
    sb.append("Topic='").append(topic.getCode()).append("'");
    for (String key : params.getParams().keySet()) {
      sb.append(", ").append(key).append("='").append(params.getParams().get(key)).append("'");
    }
    return sb.toString();
  }

  /**
   * Builds SubscriptionInfo for the given parameter
   * <ul>
   * <li>If <code>subscriptionId</code> is a <code>null</code>, a UUID is generated.
   * <li>If <code>terminationTime</code> is <code>null</code> a default value from config is taken.
   * </ul>
   *
   * @param subscriptionId  Optional subscription id in case of a resubscribe.
   * @param terminationTime The optional termination time to calculate the usage period. Corresponds to
   *                        duration.
   * @return {@link SubscriptionInfo}
   */
  protected SubscriptionInfo createSubscriptionInfo(Optional<String> subscriptionId,
                                                    Optional<Date> terminationTime) {
    String subId;
    // A null Optional is treated like an empty one for both arguments.
    if (subscriptionId != null && subscriptionId.isPresent()) {
      subId = subscriptionId.get();
    } else {
      subId = UUID.randomUUID().toString();
    }
    Date next;
    if ((terminationTime == null) || (!terminationTime.isPresent())) {
      Calendar calcDate = Calendar.getInstance();
      // The configured termination time is added as milliseconds; for example, 3600000 gives a
      // time one hour from now.
      calcDate.setTimeInMillis(
              calcDate.getTimeInMillis() + connector.getConnectorConfig().getSubscriptionTerminationTime());
      next = calcDate.getTime();
    } else {
      next = terminationTime.get();
    }
    return new SubscriptionInfo(subId, next);
  }

  private void clearEventServiceListeners() {
    // Each of these listener helpers persists immediately after changing eventServiceData.
    eventServiceData.clearEventServiceListener();
    saveRuntimeData();
  }

  private void addListener(URI endpoint) {
    eventServiceData.addEventServiceListener(endpoint);
    saveRuntimeData();
  }

  private void removeListener(URI endpoint) {
    eventServiceData.removeEventServiceListener(endpoint);
    saveRuntimeData();
  }

  private void saveRuntimeData() {
    try {
      ConfigurationManager.getInstance().save(eventServiceData);
    } catch (org.apache.commons.configuration.ConfigurationException e) {
      LOGGER.error("Unable to store event service runtime data. Reason: " +
              e.getMessage(), e);
    }
  }

  public List<EventDefinition> getEvents() {
    // A read-only view over the shared static list.
    return Collections.unmodifiableList(ALL_EVENTS);
  }

  /**
   * Finds an event by its type or {@link EventDefinition#name()} value.
   * 
   * @param nameOrType The event name such as {@code "CETP/CARDS/CARD_INSERTED"} or {@code "CARD_INSERTED"}
   * @return The {@link EventDefinition} or {@link Optional#empty()}
   */
  public Optional<EventDefinition> findEvent(String nameOrType) {
    // Names are tried before codes. The nameOrType argument must not be null, since equals is
    // called on it. findFirst keeps the list order even on a parallel stream, so the earliest enum
    // in ALL_EVENTS wins a tie.
    List<EventDefinition> events = ALL_EVENTS;
    Optional<EventDefinition> optional = events.parallelStream()
                                               .filter(e -> nameOrType.equals(e.name()))
                                               .findFirst();
    if (!optional.isPresent()) {
      optional = events.parallelStream()
                       .filter(e -> nameOrType.equals(e.getCode()))
                       .findFirst();
    }
    return optional;
  }

  /**
   * A subscription without a topic filter matches every event; otherwise
   * EventDefinition.matchesCodePrefix decides.
   */
  private class TopicFilterPredicate implements Predicate<Subscription> {
    private final EventDefinition event;
    
    public TopicFilterPredicate(EventDefinition event) {
      this.event = event;
    }

    public boolean matchesTopic(Subscription subscription) {
      boolean matchesTopic = false;
      if (subscription.getTopicFilter().isPresent()) {
        if (event.matchesCodePrefix(subscription.getTopicFilter().get())) {
          matchesTopic = true;
        }
      } else {
        matchesTopic = true;
      }
      return matchesTopic;
    }

    @Override
    public boolean test(Subscription t) {
      return matchesTopic(t);
    }
  }

  /**
   * Each criterion applies only when the caller supplied it. The principal must match exactly.
   * Client system and workplace reject only when the subscription names a different one, so a
   * subscription without them matches any caller.
   */
  private class ContextFilterPredicate implements Predicate<Subscription> {
    private final Optional<String> principalId;
    private final Optional<String> clientSystemId;
    private final Optional<String> workplaceId;

    public ContextFilterPredicate(Optional<String> principalId, Optional<String> clientSystemId,
                                  Optional<String> workplaceId) {
      this.principalId = principalId;
      this.clientSystemId = clientSystemId;
      this.workplaceId = workplaceId;
    }

    /**
     * An absent Client leaves all three criteria empty, so every subscription passes.
     */
    public ContextFilterPredicate(Optional<Client> cl) {
      this.principalId = cl.map(Client::getPrincipalId);
      this.clientSystemId = cl.map(Client::getClientSystemId);
      this.workplaceId = cl.map(Client::getWorkplaceId);
    }

    public boolean matchesContext(Subscription subscription) {
      ContextFilter contextFilter = subscription.getContextFilter();
      if (principalId.isPresent() && !principalId.get().equals(contextFilter.getPrincipalId())) {
        return false;
      }

      if (clientSystemId.isPresent()) {
        if (contextFilter.getClientSystemId().isPresent() &&
                !clientSystemId.get().equals(contextFilter.getClientSystemId().get())) {
          return false;
        }
      }

      if (workplaceId.isPresent()) {
        if (contextFilter.getWorkplaceId().isPresent() &&
                !workplaceId.get().equals(contextFilter.getWorkplaceId().get())) {
          return false;
        }
      }

      return true;
    }

    @Override
    public boolean test(Subscription t) {
      return matchesContext(t);
    }
  }

  /**
   * The event document is built once in the constructor and reused for every subscription of one
   * id. A subscription without an XPath filter matches. A RuntimeException while evaluating is
   * logged and counts as no match.
   */
  private class XPathFilterPredicate implements Predicate<Subscription> {
    private final EventDocument evaluator;

    public XPathFilterPredicate(EventDefinition topic, String subscriptionId, Params params) {
      this.evaluator = PortFactory.buildEvent(topic, subscriptionId, toParameters(params));
    }

    public boolean matchesXPath(Subscription subscription) {
      boolean matchesXPath = false;
      if (subscription.getxPathFilter().isPresent()) {
        try {
          if (evaluator.matchesXPath(subscription.getxPathFilter().get(), XPathConstants.NODE,
                  StandardCharsets.UTF_8)) {
            matchesXPath = true;
          }
        } catch (RuntimeException e) {
          LOGGER.error("Message", e);
        }
      } else {
        matchesXPath = true;
      }
      return matchesXPath;
    }

    @Override
    public boolean test(Subscription t) {
      return matchesXPath(t);
    }
  }
}
