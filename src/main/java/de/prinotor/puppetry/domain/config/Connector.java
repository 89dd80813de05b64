/*
 * Holds the simulated connector's settings as a JAXB-bound bean that is read and written by field
 * access, so XML elements map to the fields, not to the accessors. JAXB calls the no-arg
 * constructor first, so each field initializer below is the default that stays in place when its
 * element is missing from the XML. The SMTPS, POP3S, LDAP and LDAPS ports have getters but no
 * setters, so only the XML binding can change them. Getters hand out the held objects themselves,
 * such as the key pair, the authentication data and the keystore array, so changes made through
 * them change this configuration.
 */
package de.prinotor.puppetry.domain.config;

import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.config.sds.SDSStatus;
import de.prinotor.puppetry.domain.helper.xmlAdapter.KeyPairAdapter;

import java.security.KeyPair;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Settings of the simulated connector: where its services listen, how clients authenticate, its
 * state and its event behaviour.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Connector {

	/**
	 * Defaults to the IPv4 loopback address.
	 */
	private String host = "127.0.0.1";
	/** the port of the TLS (or, with NONE, plain) services */
	private int port = 443;
	/** the plain HTTP port used while the services are open */
	private int httpPort = 80;
	/** the port of the KOM-LE SMTPS server, run while the connector is online */
	private int smtpsPort = 465;
	/** the port of the KOM-LE POP3S server, run while the connector is online */
	private int pop3sPort = 995;
	/** the port of the plain LDAP listener of the directory, run while the connector is online */
	private int ldapPort = 389;
	/** the port of the LDAPS listener of the directory */
	private int ldapsPort = 636;
	/**
	 * Governs the client systems' connections to the services. cetpAuthenticationMechanism is a
	 * separate field, so event delivery can use a different mechanism than the service
	 * connections.
	 */
	private AuthenticationMechanism authenticationMechanism = AuthenticationMechanism.NONE;
	private AuthenticationMechanism cetpAuthenticationMechanism = AuthenticationMechanism.NONE;
	/**
	 * Created non-null, so a new connector, or one loaded from XML without this element, still has
	 * a credentials object; that object's own fields start null.
	 */
	private AuthenticationData defaultAuthenticationData = new AuthenticationData();
	/** services also answer on plain HTTP */
	private boolean serviceOpen;
	/** the service directory also answers on plain HTTP */
	@XmlElement(name = "sdsOpen")
	private boolean SDSOpen;
	/**
	 * The field has the same name as its type. In the initializer a simple name would therefore
	 * mean the field itself, because a variable obscures a type of the same name, and the field
	 * would be read inside its own initializer. The fully qualified name reaches the enum
	 * constant. The lowercase XML names keep the element names independent of the field's
	 * capitalisation.
	 */
	@XmlElement(name = "sdsStatus")
	private SDSStatus SDSStatus = de.prinotor.puppetry.domain.config.sds.SDSStatus.SUPPORTED;
	/** the connector's services run */
	private boolean on;
	/** the connector is online (connected to the network) */
	private boolean online = true;
	/** no events are sent to the client systems */
	private boolean suppressEvents;
	/** CETP URL events go to when a client system subscribed without one */
	private String defaultEventUrl;
	/**
	 * Defaults to NORMAL, the only constant EventClientBehaviour declares.
	 */
	private EventClientBehaviour eventClientBehaviour = EventClientBehaviour.NORMAL;
	/** lifetime of a subscription, added to the time of subscribing in milliseconds (a day) */
	private long subscriptionTerminationTime = 24L * 60 * 60 * 1000;
	/** seconds between refreshes of the live protocol, 0 for none */
	private int liveProtocolInterval;
	/** seconds between automatic refreshes of the web page, 0 for none */
	private int autoRefreshInterval;
	/**
	 * Marshalled through KeyPairAdapter because JAXB cannot bind a java.security.KeyPair directly;
	 * null until set.
	 */
	@XmlJavaTypeAdapter(KeyPairAdapter.class)
	private KeyPair defaultSubjectKeyPair;
	/** the connector's TLS keystore (PKCS#12) */
	private byte[] keystore;

	public Connector() {
		// for JAXB
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getSmtpsPort() {
		return smtpsPort;
	}

	public int getPop3sPort() {
		return pop3sPort;
	}

	public int getLdapPort() {
		return ldapPort;
	}

	public int getLdapsPort() {
		return ldapsPort;
	}

	public AuthenticationMechanism getAuthenticationMechanism() {
		return authenticationMechanism;
	}

	public void setAuthenticationMechanism(AuthenticationMechanism authenticationMechanism) {
		this.authenticationMechanism = authenticationMechanism;
	}

	public AuthenticationMechanism getCetpAuthenticationMechanism() {
		return cetpAuthenticationMechanism;
	}

	public void setCetpAuthenticationMechanism(AuthenticationMechanism cetpAuthenticationMechanism) {
		this.cetpAuthenticationMechanism = cetpAuthenticationMechanism;
	}

	public AuthenticationData getDefaultAuthenticationData() {
		return defaultAuthenticationData;
	}

	public void setDefaultAuthenticationData(AuthenticationData defaultAuthenticationData) {
		this.defaultAuthenticationData = defaultAuthenticationData;
	}

	public boolean isServiceOpen() {
		return serviceOpen;
	}

	public void setServiceOpen(boolean serviceOpen) {
		this.serviceOpen = serviceOpen;
	}

	public boolean isSDSOpen() {
		return SDSOpen;
	}

	public void setSDSOpen(boolean sdsOpen) {
		this.SDSOpen = sdsOpen;
	}

	public SDSStatus getSDSStatus() {
		return SDSStatus;
	}

	public void setSDSStatus(SDSStatus sdsStatus) {
		this.SDSStatus = sdsStatus;
	}

	/**
	 * on (the services run) and online (connected to the network) are separate flags, so the
	 * services can run while the connector is offline.
	 */
	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isSuppressEvents() {
		return suppressEvents;
	}

	public void setSuppressEvents(boolean suppressEvents) {
		this.suppressEvents = suppressEvents;
	}

	/**
	 * Null unless configured, so there is no fallback URL until one is set.
	 */
	public String getDefaultEventUrl() {
		return defaultEventUrl;
	}

	public void setDefaultEventUrl(String defaultEventUrl) {
		this.defaultEventUrl = defaultEventUrl;
	}

	public EventClientBehaviour getEventClientBehaviour() {
		return eventClientBehaviour;
	}

	public void setEventClientBehaviour(EventClientBehaviour eventClientBehaviour) {
		this.eventClientBehaviour = eventClientBehaviour;
	}

	/**
	 * A duration in milliseconds, not a point in time: by default 24 × 60 × 60 × 1000 =
	 * 86,400,000, which is added to the time of subscribing.
	 */
	public long getSubscriptionTerminationTime() {
		return subscriptionTerminationTime;
	}

	public void setSubscriptionTerminationTime(long subscriptionTerminationTime) {
		this.subscriptionTerminationTime = subscriptionTerminationTime;
	}

	public int getLiveProtocolInterval() {
		return liveProtocolInterval;
	}

	public void setLiveProtocolInterval(int liveProtocolInterval) {
		this.liveProtocolInterval = liveProtocolInterval;
	}

	public int getAutoRefreshInterval() {
		return autoRefreshInterval;
	}

	public void setAutoRefreshInterval(int autoRefreshInterval) {
		this.autoRefreshInterval = autoRefreshInterval;
	}

	public KeyPair getDefaultSubjectKeyPair() {
		return defaultSubjectKeyPair;
	}

	public void setDefaultSubjectKeyPair(KeyPair defaultSubjectKeyPair) {
		this.defaultSubjectKeyPair = defaultSubjectKeyPair;
	}

	/**
	 * Returns the stored array itself, not a copy; null until a keystore is set or loaded.
	 */
	public byte[] getKeystore() {
		return keystore;
	}

	public void setKeystore(byte[] keystore) {
		this.keystore = keystore;
	}
}
