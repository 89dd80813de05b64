/*
 * Exposes a REST resource under /connector/ that reads the Connector configuration and its option
 * lists, and switches the connector on/off and online/offline. It also sends events, manages event
 * subscriptions, applies settings, starts or stops the LDAP listener and serves the TLS
 * certificate. All work is delegated to objects reached through the shared PuppetryController: the
 * ConnectorConfigurator for settings, the event service controller for events and subscriptions,
 * the LDAP controller for the listener and the TLS helper for the certificate. Errors are logged
 * and mapped to plain-text WebApplicationException responses: mostly 500, with 404 for unknown
 * events and 400 for a failed unsubscribe.
 */
package de.prinotor.puppetry.rest;

import com.unboundid.ldap.sdk.LDAPException;

import de.prinotor.commons.crypt.keystore.KeyStoreEntry;
import de.prinotor.dranovia.connector.events.EventDefinition;
import de.prinotor.puppetry.controller.ConnectorConfigurator;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.EventClientBehaviour;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.config.sds.SDSStatus;
import de.prinotor.puppetry.domain.runtime.ContextFilter;
import de.prinotor.puppetry.domain.runtime.Subscription;
import de.prinotor.puppetry.domain.runtime.SubscriptionInfo;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector configuration endpoints. State changes go through the key service or the session
 * manager, and most of them are persisted right after with saveConfig.
 */
@Path("/connector/")
public class ConnectorConfigEndpoint {

    /**
     * Logger used by every error path to record the message and cause before building the HTTP
     * response.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConnectorConfigEndpoint.class);

    /**
     * Only dependency of the endpoint; every handler reaches the configurator, the event service,
     * the LDAP server and the TLS helper through it.
     */
    private final PuppetryController controller;

    public ConnectorConfigEndpoint(final PuppetryController controller) {
        this.controller = controller;
    }

    /**
     * Returns the current {@link Connector} configuration.
     *
     * @return the {@link Connector}
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Connector getConnector() {
        // Returns the configurator's current Connector object directly, so the JSON reflects
        // in-memory settings, whether or not they have been saved.
        return controller.getConnectorConfigurator().getConnector();
    }

    /**
     * Returns the complete list of available {@link AuthenticationMechanism}.
     *
     * @return a map of {@link AuthenticationMechanism}
     */
    @GET
    @Path("authentication")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<AuthenticationMechanism, String> getAuthenticationMechanism() {
        // One entry per enum constant, mapped to its label for display; the same pattern is used
        // for EventClientBehaviour and SDSStatus below.
        final Map<AuthenticationMechanism, String> authMechanisms = new HashMap<>();
        for (AuthenticationMechanism authenticationMechanism : AuthenticationMechanism.values()) {
            authMechanisms.put(authenticationMechanism, authenticationMechanism.getLabel());
        }
        return authMechanisms;
    }

    /**
     * Returns the complete list of available {@link EventClientBehaviour}.
     *
     * @return a map of {@link EventClientBehaviour}
     */
    @GET
    @Path("eventclientbehaviour")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<EventClientBehaviour, String> getEventClientBehaviour() {
        final Map<EventClientBehaviour, String> eventClientMcanisms = new HashMap<>();
        for (EventClientBehaviour eventClientBehaviour : EventClientBehaviour.values()) {
            eventClientMcanisms.put(eventClientBehaviour, eventClientBehaviour.getLabel());
        }
        return eventClientMcanisms;
    }

    /**
     * Returns the complete list of available {@link SDSStatus}.
     *
     * @return a map of {@link SDSStatus}
     */
    @GET
    @Path("sdsstatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<SDSStatus, String> getSDSStatus() {
        final Map<SDSStatus, String> sdsStatuses = new HashMap<>();
        for (SDSStatus status : SDSStatus.values()) {
            sdsStatuses.put(status, status.getLabel());
        }
        return sdsStatuses;
    }

    /**
     * Sets the "on" parameter it turns the connector on.
     */
    @PUT
    @Path("active")
    public void setOn() {
        // The flag is changed first and then persisted; a failure in either step is answered with
        // 500.
        try {
            controller.getConnectorConfigurator().setOn(true);
            controller.saveConfig();
        }
        catch (RuntimeException | ConfigurationException e) {
            final String msg = "Unable to turn on connector. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Unsets the "on" parameter it turns the connector off.
     */
    @DELETE
    @Path("active")
    public void setOff() {
        // Mirror of setOn with false; the same two steps and the same error mapping.
        try {
            controller.getConnectorConfigurator().setOn(false);
            controller.saveConfig();
        }
        catch (RuntimeException | ConfigurationException e) {
            final String msg = "Unable to turn off connector. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Sets the "online" parameter it turns the connector online.
     */
    @PUT
    @Path("online")
    public void setOnline() {
        // setOnline can also throw the checked ControllerException, which is mapped to 500
        // together with configuration failures.
        try {
            controller.getConnectorConfigurator().setOnline(true);
            controller.saveConfig();
        }
        catch (RuntimeException | ControllerException | ConfigurationException e) {
            final String msg = "Unable to set the controller online. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Unsets the "online" parameter it turns the connector offline.
     */
    @DELETE
    @Path("online")
    public void setOffline() {
        // Mirror of setOnline with false.
        try {
            controller.getConnectorConfigurator().setOnline(false);
            controller.saveConfig();
        }
        catch (RuntimeException | ConfigurationException | ControllerException e) {
            final String msg = "Unable to set the controller offline. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Returns the events that are shown to the user.
     *
     * @return a map of event definitions and their labels
     */
    @GET
    @Path("event")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<EventDefinition, String> getEvents() {
        // Only definitions with getShownToUser are kept, each keyed by itself with its label as
        // value. Collectors.toMap throws IllegalStateException if two kept elements are equal
        // keys, which would surface here as a server error.
        return controller.getEventServiceController().getEvents().parallelStream().filter(EventDefinition::getShownToUser)
                .collect(Collectors.toMap(Function.identity(), EventDefinition::getLabel));
    }

    /**
     * Gets the parameter names and their current default values of the
     * corresponding event.
     *
     * @return map of parameternames and the corresponding values
     */
    @GET
    @Path("event/{event}/params")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> getEventParameterNames(@PathParam("event") final String eventName) {

        // An unknown event name gives 404; a known one returns the current parameter values from
        // the event service controller.
        final Optional<EventDefinition> eventDefinition = controller.getEventServiceController().findEvent(eventName);
        if (eventDefinition.isPresent()) {
            return controller.getEventServiceController().getTopicParamValues(eventDefinition.get());
        }
        else {
            final String msg = "Unable to find event '" + eventName + "'";
            LOG.error(msg);
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Sets the default url where Konnektor will sends its events.
     *
     * @param url
     *            Base64 encoded default url, where Konnektor will send events
     */
    @PUT
    @Path("event/url/{url}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setEventURL(@PathParam("url") final String url) {
        // The path segment is Base64 text so that a full URL, slashes included, fits in one
        // segment. It is decoded with the platform default charset. Decoding and
        // setDefaultEventUrl run outside the try, so only a ConfigurationException from saveConfig
        // is mapped to 500 here.
        final String urlString = new String(Base64.getDecoder().decode(url));
        controller.getConnectorConfigurator().setDefaultEventUrl(urlString);
        try {
            controller.saveConfig();
        }
        catch (ConfigurationException e) {
            final String msg = "Unable to save default event url. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Send the event, set this event name and the parameters.
     *
     * @param eventName
     *            the name of this event
     * @param parameterMap
     *            the parameters of this events and their values
     */
    @PUT
    @Path("event/{event}")
    @Produces(MediaType.APPLICATION_JSON)
    public boolean sendEvent(@PathParam("event") final String eventName, final Map<String, String> parameterMap) {

        // The event is looked up by name first; an unknown name gives 404 without anything being
        // sent.
        final Optional<EventDefinition> eventDefinition = controller.getEventServiceController().findEvent(eventName);

        if (eventDefinition.isPresent()) {
            try {
                // Sends with no explicit target and the caller's parameter map; a
                // ControllerException becomes 500.
                controller.getEventServiceController().sendEvent(eventDefinition.get(), Optional.empty(), parameterMap);
                // true only if the connector is on and events are not suppressed
                Connector connectorConfig = controller.getConnector().getConnectorConfig();
                return connectorConfig.isOn() && !connectorConfig.isSuppressEvents();
            }
            catch (ControllerException e) {
                final String msg = "Unable to send event. Reason: " + e.getMessage();
                LOG.error(msg, e);
                throw new WebApplicationException(
                        Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
            }
        }
        else {
            final String msg = "Unable to find event '" + eventName + "'";
            LOG.error(msg);
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }

    }

    /**
     * Returns the list of subscriptions with endpoint, filters, info and
     * context filter.
     *
     * @return list of subscriptions
     */
    @GET
    @Path("event/subscription")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> getSubscriptions() {

        // Subscriptions are flattened into nested maps so the JSON has fixed keys, with every
        // Optional unwrapped to null when empty.
        final List<Map<String, Object>> result = new ArrayList<>();
        try {

            final List<Subscription> allSubscriptions = new ArrayList<>();
            // Works on the list returned by removeExpiredSubscriptions, so listing subscriptions
            // also goes through that cleanup call.
            allSubscriptions.addAll(controller.getEventServiceController().removeExpiredSubscriptions());

            // add static event url (if present)
            final String defaultEventUrlString = getConnector().getDefaultEventUrl();
            if (defaultEventUrlString != null && !defaultEventUrlString.isEmpty()) {
                // URI.create throws IllegalArgumentException for a malformed stored URL; the catch
                // below turns it into 500 for the whole listing.
                final URI defaultEventUrl = URI.create(defaultEventUrlString);
                // The static endpoint is shown as a pseudo-subscription: a fixed display label, a
                // null second info argument and empty strings for principal, client system,
                // workplace and both filters, so it fits the same map layout as real
                // subscriptions.
                final SubscriptionInfo subscriptionInfo = new SubscriptionInfo("Statischer Ereignis-Endpoint", null);
                final ContextFilter contextFilter = new ContextFilter("", Optional.of(""), Optional.of(""));
                allSubscriptions.add(new Subscription(defaultEventUrl, subscriptionInfo, contextFilter, Optional.of(""), Optional.of("")));
            }

            for (Subscription subscription : allSubscriptions) {
                final Map<String, Object> subscriptionData = new HashMap<>();
                // Keys and nesting match the JSON the list produces, for example {endpoint,
                // topicFilter, xPathFilter, info: {subscriptionId, terminationTime},
                // contextFilter: {principalId, clientSystemId, workplaceId}}.
                subscriptionData.put("endpoint", subscription.getEndpoint());
                subscriptionData.put("topicFilter", subscription.getTopicFilter().orElse(null));
                subscriptionData.put("xPathFilter", subscription.getxPathFilter().orElse(null));

                final Map<String, Object> infoData = new HashMap<>();
                subscriptionData.put("info", infoData);
                infoData.put("subscriptionId", subscription.getInfo().getSubscriptionID());
                infoData.put("terminationTime", subscription.getInfo().getTerminationTime());

                final Map<String, Object> contextData = new HashMap<>();
                subscriptionData.put("contextFilter", contextData);
                contextData.put("principalId", subscription.getContextFilter().getPrincipalId());
                contextData.put("clientSystemId", subscription.getContextFilter().getClientSystemId().orElse(null));
                contextData.put("workplaceId", subscription.getContextFilter().getWorkplaceId().orElse(null));

                result.add(subscriptionData);
            }
        }
        catch (RuntimeException e) {
            final String msg = "Unable to get event subscriptions. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
        return result;
    }

    /**
     * Removes the subscription by id.
     *
     * @param subscriptionId
     *            the subscriptionId whose subscription will be removed
     */
    @DELETE
    @Path("event/subscription/{id}")
    public void removeSubscription(@PathParam("id") final String subscriptionId) {
        try {
            // Unsubscribes and then persists; a failure of either step, including a
            // ConnectorException from unsubscribe, is answered with 400 and the bare exception
            // message.
            controller.getEventServiceController().unsubscribe(subscriptionId);
            controller.saveConfig();
        }
        catch (RuntimeException | ConfigurationException | ConnectorException e) {
            final String msg = "Unable to remove Client. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Applies the given {@link Connector} settings.
     *
     * @param puppetryConfig the {@link Connector} settings to set
     * @return the updated {@link Connector}
     */
    @PUT
    @Path("settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Connector setSettings(final Map<String, String> puppetryConfig) {
        try {
            // The local controller shadows the field and is the ConnectorConfigurator, so
            // this.controller is needed for saveConfig.
            final ConnectorConfigurator controller = this.controller.getConnectorConfigurator();
            // All given keys are handed to applyConfiguration first and saved before the
            // serviceOpen key is checked, so the listener toggle below always follows a successful
            // save.
            controller.applyConfiguration(puppetryConfig);
            this.controller.saveConfig();

            // start or stop the unencrypted LDAP service when "serviceOpen" is given
            boolean runWebServices = false;
            Optional<Boolean> runWebServicesListener = Optional.empty();
            // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
            // "yes" counts as false and stops the listener. A missing or empty value leaves the
            // listener as it is.
            final String moduserun = puppetryConfig.get("serviceOpen");
            if (!StringUtils.isEmpty(moduserun)) {
                runWebServices = Boolean.parseBoolean(moduserun);
                runWebServicesListener = Optional.of(runWebServices);
            }
            runWebServicesListener.ifPresent(this::startStopServicesWhenServiceOpenClosed);

            return controller.getConnector();
        }
        catch (RuntimeException | ConfigurationException e) {
            final String msg = "Unable to update settings. Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Convenience route: PUT opens the service and DELETE on the same path closes it, both through
     * setConnectorServiceOpen.
     */
    @PUT
    @Path("settings/connector-service-open")
    @Produces(MediaType.APPLICATION_JSON)
    public Connector setConnectorServiceOpenTrue() {
        return setConnectorServiceOpen(true);
    }

    @DELETE
    @Path("settings/connector-service-open")
    @Produces(MediaType.APPLICATION_JSON)
    public Connector setConnectorServiceOpenFalse() {
        return setConnectorServiceOpen(false);
    }

    /**
     * Only the fifth Optional is set, so updateSettings changes only the service-open setting. The
     * setting is saved before the listener is started or stopped. Only ConfigurationException is
     * mapped to 500; other exceptions propagate to the framework as they are.
     */
    private Connector setConnectorServiceOpen(Boolean serviceOpen) {
        try {
            ConnectorConfigurator configurator = controller.getConnectorConfigurator();
            configurator.updateSettings(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.of(serviceOpen), Optional.empty());
            controller.saveConfig();

            startStopServicesWhenServiceOpenClosed(serviceOpen);

            return configurator.getConnector();
        }
        catch (ConfigurationException e) {
            final String msg = "Unable to update settings \"Service Open\". Reason: " + e.getMessage();
            LOG.error(msg, e);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Starts or stops the listener named "LDAP" on the LDAP server. A failed start is only logged,
     * so the caller still returns the Connector with the saved setting. Unboxing a null argument
     * would throw NullPointerException; the callers pass either a parsed boolean or a literal.
     */
    private void startStopServicesWhenServiceOpenClosed(final Boolean runWebServices) {
        if (runWebServices) {
            try {
                controller.getLdapController().getLdapServer().getServer().startListening("LDAP");
            }
            catch (LDAPException e) {
                LOG.error("Cannot start unencrypted LDAP service", e);
            }
        }
        else {
            controller.getLdapController().getLdapServer().getServer().shutDown("LDAP", true);
        }
    }

    /**
     * Serves the TLS certificate from the certificate store as a download.
     */
    @GET
    @Path("tls/cert")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getTruststore(@PathParam("id") final String id) {
        try {

            // Both Optional.get calls throw NoSuchElementException when the store has no
            // certificate entry or the entry has no certificate; that RuntimeException ends up as
            // 500.
            final KeyStoreEntry keyStoreEntry = controller.getTlsHelper().loadCertificateStore().getCertificateEntry().get();
            final X509Certificate cert = (X509Certificate) keyStoreEntry.getCertificate().get();

            // X509Certificate.getEncoded returns the DER form, so the download holds the binary
            // certificate; encoding failures are GeneralSecurityExceptions and are also mapped to
            // 500.
            final Response.ResponseBuilder responseBuilder = Response.ok(cert.getEncoded());
            String certFileName = "puppetry-konnektor-tls.cer";
            responseBuilder.header("Content-Disposition", "attachment; filename=" + certFileName);
            return responseBuilder.build();
        }

        catch (final WebApplicationException ex) {
            throw ex;
        }
        catch (final RuntimeException | GeneralSecurityException ex) {
            final String msg = "Unable to get keystore. Reason: " + ex.getMessage();
            LOG.error(msg, ex);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msg).type(MediaType.TEXT_PLAIN).build());
        }
    }
}
