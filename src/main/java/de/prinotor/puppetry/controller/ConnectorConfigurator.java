package de.prinotor.puppetry.controller;

import de.prinotor.dranovia.connector.events.MgmEventType;
import de.prinotor.dranovia.connector.events.NetworkEventType;
import de.prinotor.dranovia.connector.events.OperationalStateEvent;
import de.prinotor.dranovia.events.EventCodec;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.EventClientBehaviour;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.config.sds.SDSStatus;

import java.net.URI;
import java.rmi.ConnectException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies management settings to the connector configuration and drives the lifecycle listener,
 * the events and the online/offline service changes that follow from them.
 */
public class ConnectorConfigurator
{
	private static final Logger logger = LoggerFactory.getLogger(ConnectorConfigurator.class);

	private final Connector connector;

	private final EventServiceController eventSender;

	private final PuppetryController serviceRegistry;

	private ConnectorLifecycle listener = null;

	ConnectorConfigurator(PuppetryConfig puppetryConfig, EventServiceController eventSender,
			PuppetryController serviceRegistry)
	{
		// The connector configuration is read once here; all setters of this class write into this
		// same object.
		this.connector = puppetryConfig.getConnectorConfig();
		this.eventSender = eventSender;
		this.serviceRegistry = serviceRegistry;
	}

	public Connector getConnector()
	{
		return connector;
	}

	/**
	 * Update the connector's service settings and restart the running services if
	 * a setting changed and the connector is switched on.
	 *
	 * @param host                      The host name or IP address.
	 * @param port                      The application port.
	 * @param httpPort                  The http port.
	 * @param authenticationMechanism   The application authentication mechanism.
	 * @param serviceOpen               Indicates whether the services are open.
	 * @param sdsOpen                   Indicates whether the SDS is open.
	 */
	public void updateSettings(Optional<String> host, Optional<Integer> port, Optional<Integer> httpPort,
			Optional<AuthenticationMechanism> authenticationMechanism, Optional<Boolean> serviceOpen,
			Optional<Boolean> sdsOpen)
	{
		// Set only when a present value differs from the stored one, so resending identical
		// settings causes no restart.
		boolean isModified = false;

		if (host.isPresent()) {
			final String newHost = host.get();
			// StringUtils.equals also handles a null stored host without a NullPointerException.
			if (!StringUtils.equals(connector.getHost(), newHost)) {
				connector.setHost(newHost);
				isModified = true;
			}
		}

		if (port.isPresent()) {
			final int newPort = port.get();
			if (newPort != connector.getPort()) {
				connector.setPort(newPort);
				isModified = true;
			}
		}

		if (httpPort.isPresent()) {
			final int newPort = httpPort.get();
			if (newPort != connector.getHttpPort()) {
				connector.setHttpPort(newPort);
				isModified = true;
			}
		}

		if (authenticationMechanism.isPresent()) {
			if (authenticationMechanism.get() != connector.getAuthenticationMechanism()) {
				connector.setAuthenticationMechanism(authenticationMechanism.get());
				isModified = true;
			}
		}

		if (serviceOpen.isPresent()) {
			if (serviceOpen.get().booleanValue() != connector.isServiceOpen()) {
				connector.setServiceOpen(serviceOpen.get());
				isModified = true;
			}
		}

		if (sdsOpen.isPresent()) {
			if (sdsOpen.get().booleanValue() != connector.isSDSOpen()) {
				connector.setSDSOpen(sdsOpen.get());
				isModified = true;
			}
		}

		// restart only if connector is switched on
		if (isModified && connector.isOn() && listener != null) {
			// Stopping before starting makes the running services pick up the new values. With no
			// listener, or with the connector off, the new values are only stored.
			listener.setRunning(false);
			listener.setRunning(true);
		}

	}

	/**
	 * Just update the connectors CETP authentication setting.
	 *
	 * @param authenticationMechanism The CETP authentication mechanism.
	 */
	public void updateCetpAuthenticationMechanism(Optional<AuthenticationMechanism> authenticationMechanism)
	{
		if (authenticationMechanism.isPresent()) {
			connector.setCetpAuthenticationMechanism(authenticationMechanism.get());
		}
	}

	/**
	 * Set the connectors user name and password.
	 *
	 * @param username The user name.
	 * @param password The password.
	 */
	public void setDefaultCredentials(final String username, final String password)
	{
		AuthenticationData data = connector.getDefaultAuthenticationData();
		data.setUsername(username);
		data.setPassword(password);
	}

	public void setSdsStatus(final SDSStatus sdsStatus)
	{
		connector.setSDSStatus(sdsStatus);
	}

	/**
	 * Set the connectors truststore.
	 *
	 * @param truststoreName The truststore name.
	 * @param truststore     The truststore.
	 */
	public void setTruststore(final String truststoreName, final byte[] truststore)
	{
		AuthenticationData data = connector.getDefaultAuthenticationData();
		data.setTruststoreName(truststoreName);
		data.setTruststore(truststore);
	}

	public byte[] getTruststore()
	{
		return connector.getDefaultAuthenticationData().getTruststore();
	}

	public String getTruststoreName()
	{
		return connector.getDefaultAuthenticationData().getTruststoreName();
	}

	/**
	 * Set the connector on/off.
	 *
	 * @param isOn true on, false off.
	 */
	public void setOn(boolean isOn)
	{
		if (isOn != connector.isOn()) {
			connector.setOn(isOn);
			// restart only upon state change
			if (listener != null) {
				// The listener receives the new state. An unchanged state reaches neither the
				// configuration nor the listener.
				listener.setRunning(isOn);
			}
		}
	}

	/**
	 * Set the connector online/offline.
	 *
	 * @param isOnline true online, false offline.
	 */
	public void setOnline(boolean isOnline) throws ControllerException
	{
		// Events and service changes fire only on a real transition, so repeating the current
		// value sends no duplicate events.
		if (isOnline != connector.isOnline()) {
			connector.setOnline(isOnline);
			eventSender.sendEventValues(MgmEventType.MGM_LU_ONLINE, Optional.empty(), Boolean.toString(isOnline));
			if (isOnline) {
				eventSender.sendEventValues(NetworkEventType.VPN_UP, Optional.empty());
				eventSender.sendEventValues(NetworkEventType.VPN_SIS_UP, Optional.empty());
				// The STATE_NO_* flags are inverted: going online sends false for them, going
				// offline sends true.
				eventSender.sendEventValues(OperationalStateEvent.STATE_NO_VPN, Optional.empty(),
						Boolean.toString(false));
				eventSender.sendEventValues(OperationalStateEvent.STATE_NO_VPN_SIS, Optional.empty(),
						Boolean.toString(false));
				eventSender.sendEventValues(OperationalStateEvent.STATE_NO_ONLINE, Optional.empty(),
						Boolean.toString(false));
				// The event handler resumes first, then the mail server is started before it
				// connects. The offline branch mirrors this, stopping before disconnecting.
				serviceRegistry.getLdapController().start();
				serviceRegistry.getMailServer().startSmtpServer();
				serviceRegistry.getMailServer().startPop3Server();
			}
			else {
				eventSender.sendEventValues(NetworkEventType.VPN_DOWN, Optional.empty());
				eventSender.sendEventValues(NetworkEventType.VPN_SIS_DOWN, Optional.empty());
				eventSender.sendEventValues(OperationalStateEvent.STATE_NO_VPN, Optional.empty(),
						Boolean.toString(true));
				eventSender.sendEventValues(OperationalStateEvent.STATE_NO_VPN_SIS, Optional.empty(),
						Boolean.toString(true));
				eventSender.sendEventValues(OperationalStateEvent.STATE_NO_ONLINE, Optional.empty(),
						Boolean.toString(true));
				serviceRegistry.getLdapController().stop();
				serviceRegistry.getMailServer().stopSmtpServer();
				serviceRegistry.getMailServer().stopPop3Server();
			}
		}
	}

	/**
	 * Set the default CETP event URL.
	 *
	 * @param eventUrl The event URL.
	 */
	public void setDefaultEventUrl(final String eventUrl)
	{
		connector.setDefaultEventUrl(eventUrl);
	}

	/**
	 * Set the suppressEvent mode.
	 *
	 * @param supressEvents boolean to enable or disable the suppressEvent mode
	 */
	public void setSuppressEvents(final boolean supressEvents)
	{
		connector.setSuppressEvents(supressEvents);
	}

	/**
	 * Set the operational mode for the CETP event clients.
	 *
	 * @param eventClientBehaviour The CETP event client behaviour.
	 */
	public void setEventClientBehaviour(final EventClientBehaviour eventClientBehaviour)
	{
		connector.setEventClientBehaviour(eventClientBehaviour);
	}

	public void setSubscriptionTerminationTime(long seconds)
	{
		connector.setSubscriptionTerminationTime(seconds);
	}

	/**
	 * Set a lifecycle listener.
	 *
	 * @param listener The service lifecycle listener.
	 */
	public void setListener(ConnectorLifecycle listener)
	{
		this.listener = listener;
	}

	/**
	 * Apply the given configuration settings to the current connector
	 * configuration.<br>
	 * <br>
	 * <b>REMARK:</b> If a listener is set (see
	 * {@link #setListener(ConnectorLifecycle)}), the connector is switched on and
	 * the service settings have been modified, the listener will be triggered to
	 * restart the connector services<br>
	 *
	 * @param config the configuration settings to apply
	 */
	@SneakyThrows
	public void applyConfiguration(Map<String, String> config)
	{
		// store modified service settings
		Optional<String> host = Optional.empty();
		// A missing or empty value for host, port, httpPort, authenticationMechanism, serviceOpen,
		// sdsStatus, sdsOpen, cetpAuthenticationMechanism or subscriptionTerminationTime leaves
		// the stored value unchanged. Missing or empty defaultEventUrl, liveProtocolInterval,
		// autoRefreshInterval, suppressEvents and eventClientBehaviour are reset to null, 0, 0,
		// false and NORMAL instead.
		String hostString = config.get("host");
		if (!StringUtils.isEmpty(hostString)) {
			host = Optional.of(hostString);
		}

		Optional<Integer> port = Optional.empty();
		String portString = config.get("port");
		// isNumeric accepts digits only, so "-1" or "80 80" is skipped silently. "99999999999"
		// passes isNumeric but overflows parseInt; that is logged and the port stays unchanged. No
		// range check is done, so "70000" is stored.
		if (!StringUtils.isEmpty(portString) && StringUtils.isNumeric(portString)) {
			try {
				port = Optional.of(Integer.parseInt(portString));
			}
			catch (NumberFormatException e) {
				logger.error("Unable to store port. Reason: ", e);
			}
		}

		Optional<Integer> httpPort = Optional.empty();
		String httpPortString = config.get("httpPort");
		if (!StringUtils.isEmpty(httpPortString) && StringUtils.isNumeric(httpPortString)) {
			try {
				httpPort = Optional.of(Integer.parseInt(httpPortString));
			}
			catch (NumberFormatException e) {
				logger.error("Unable to store port. Reason: ", e);
			}
		}

		Optional<AuthenticationMechanism> authenticationMechanism = Optional.empty();
		String authenticationMechanismString = config.get("authenticationMechanism");
		if (!StringUtils.isEmpty(authenticationMechanismString)) {
			try {
				authenticationMechanism = Optional
						.of(AuthenticationMechanism.valueOf(authenticationMechanismString));
			}
			catch (IllegalArgumentException e) {
				logger.error("Unable to store authentication mechanism. Reason: ", e);
			}
		}

		Optional<Boolean> serviceOpen = Optional.empty();
		String serviceOpenString = config.get("serviceOpen");
		if (!StringUtils.isEmpty(serviceOpenString)) {
			// parseBoolean yields true only for "true" in any letter case, so "yes" or "1" stores
			// false.
			serviceOpen = Optional.of(Boolean.parseBoolean(serviceOpenString));
		}

		Optional<SDSStatus> sdsStatus = Optional.empty();
		String sdsStatusString = config.get("sdsStatus");
		if (!StringUtils.isEmpty(sdsStatusString)) {
			try {
				sdsStatus = Optional.of(SDSStatus.valueOf(sdsStatusString));
			}
			catch (IllegalArgumentException e) {
				logger.error("Unable to store SDS status. Reason: ", e);
			}
		}

		Optional<Boolean> sdsOpen = Optional.empty();
		String sdsOpenString = config.get("sdsOpen");
		if (!StringUtils.isEmpty(sdsOpenString)) {
			sdsOpen = Optional.of(Boolean.parseBoolean(sdsOpenString));
		}

		// store service settings
		updateSettings(host, port, httpPort, authenticationMechanism, serviceOpen, sdsOpen);

		// store CETP authentication mechanism
		Optional<AuthenticationMechanism> cetpAuthenticationMechanism = Optional.empty();
		String cetpAuthenticationMechanismString = config.get("cetpAuthenticationMechanism");
		if (!StringUtils.isEmpty(cetpAuthenticationMechanismString)) {
			try {
				cetpAuthenticationMechanism = Optional
						.of(AuthenticationMechanism.valueOf(cetpAuthenticationMechanismString));
			}
			catch (IllegalArgumentException e) {
				logger.error("Unable to store CETP authentication mechanism. Reason: ", e);
			}
		}

		updateCetpAuthenticationMechanism(cetpAuthenticationMechanism);

		// store SDS status
		sdsStatus.ifPresent(this::setSdsStatus);

		// store default CETP event url
		String defaultEventUrl = config.get("defaultEventUrl");
		if (!StringUtils.isEmpty(defaultEventUrl)) {
			// URI.create throws IllegalArgumentException on a malformed string. A URI that is not
			// a CETP URI throws ConnectException, which @SneakyThrows lets through undeclared. In
			// both cases the settings applied above stay stored, and none of the keys below are
			// applied.
			if (EventCodec.isCetpUri(URI.create(defaultEventUrl))) {
				connector.setDefaultEventUrl(defaultEventUrl);
			}
			else {
				throw new ConnectException("Invalid URI specified for default event notification.");
			}
		}
		else {
			connector.setDefaultEventUrl(null);
		}

		// store live protocol interval
		String liveProtocolInterval = config.get("liveProtocolInterval");
		// Unlike the ports, a non-numeric value here resets the interval to 0. An overflowing
		// numeric value is only logged and keeps the old interval.
		if (!StringUtils.isEmpty(liveProtocolInterval) && StringUtils.isNumeric(liveProtocolInterval)) {
			try {
				connector.setLiveProtocolInterval(Integer.parseInt(liveProtocolInterval));
			}
			catch (NumberFormatException e) {
				logger.error("Unable to store liveProtocolInterval. Reason: ", e);
			}
		}
		else {
			connector.setLiveProtocolInterval(0);
		}

		// store auto refresh interval
		String autoRefreshInterval = config.get("autoRefreshInterval");
		if (!StringUtils.isEmpty(autoRefreshInterval) && StringUtils.isNumeric(autoRefreshInterval)) {
			try {
				connector.setAutoRefreshInterval(Integer.parseInt(autoRefreshInterval));
			}
			catch (NumberFormatException e) {
				logger.error("Unable to store autoRefreshInterval. Reason: ", e);
			}
		}
		else {
			connector.setAutoRefreshInterval(0);
		}

		// store suppress events
		String suppressEvents = config.get("suppressEvents");
		if (!StringUtils.isEmpty(suppressEvents)) {
			setSuppressEvents(Boolean.parseBoolean(suppressEvents));
		}
		else {
			setSuppressEvents(false);
		}

		// store CETP event client behaviour
		String eventClientBehaviour = config.get("eventClientBehaviour");
		if (!StringUtils.isEmpty(eventClientBehaviour)) {
			// For an unknown name, valueOf throws IllegalArgumentException, which is not caught
			// here, so subscriptionTerminationTime is then not applied.
			setEventClientBehaviour(EventClientBehaviour.valueOf(eventClientBehaviour));
		}
		else {
			setEventClientBehaviour(EventClientBehaviour.NORMAL);
		}

		// store subscription termination time
		String subscriptionTerminationTime = config.get("subscriptionTerminationTime");
		if (!StringUtils.isEmpty(subscriptionTerminationTime)) {
			try {
				// There is no isNumeric check here: "-5" is stored as -5, and "10s" is logged and
				// ignored.
				setSubscriptionTerminationTime(Long.parseLong(subscriptionTerminationTime));
			}
			catch (NumberFormatException e) {
				logger.error("Unable to store SubscriptionTerminationTime. Reason: ", e);
			}
		}
	}

	public KeyPair generateDefaultKeyPair() throws NoSuchAlgorithmException
	{
		// Each call makes a fresh 2048-bit RSA pair and replaces the connector's default subject
		// key pair with it.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair defaultKeyPair = kpg.generateKeyPair();
		connector.setDefaultSubjectKeyPair(defaultKeyPair);
		return defaultKeyPair;
	}

	/**
	 * Returns the client system "Standard Authentifizierung" that overrides the
	 * Authentication Data by the connector settings
	 *
	 * @return the standard client system
	 */
	public ClientSystem createStandardClientSystem()
	{
		Connector connector = getConnector();
		final ClientSystem clientSystem = ClientSystem.createStandardClientSystem();
		clientSystem.setAuthenticationData(connector.getDefaultAuthenticationData());
		// The override is set to true so that the connector's default authentication data applies.
		// The ID and description are fixed strings.
		clientSystem.setAuthenticationDataOverride(true);
		clientSystem.setProtected(false);
		clientSystem.setClientSystemId("Standard Authentifizierung");
		clientSystem.setDescription("Die Standard-Authentifizierungsmerkmale werden verwendet, wenn das Client-System diese nicht überschreibt.");
		return clientSystem;
	}
}
