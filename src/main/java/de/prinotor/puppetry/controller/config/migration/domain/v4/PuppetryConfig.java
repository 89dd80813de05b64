/*
 * Holds the version 4 configuration as a JAXB root element bound by field access, so XML maps
 * straight onto the fields rather than onto the getters and setters. A new instance starts with a
 * default connector, authentication store and TB auth configuration and with empty client, EHC,
 * SMCB and client system lists, which unmarshalling then replaces with what the document contains.
 * Callers read and change these lists through the live references the getters return.
 */
package de.prinotor.puppetry.controller.config.migration.domain.v4;

import de.prinotor.puppetry.domain.config.AuthenticationStore;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.TBAuthConfiguration;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Configuration definition.
 *
 */
@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class PuppetryConfig {

    /**
     * Version string for this schema; nothing in this class writes it into the version field,
     * which stays as read or as set.
     */
    public static final String VERSION_CONSTANT = "4";

    /**
     * Written as an attribute of the root element; null until unmarshalling or setVersion fills
     * it.
     */
    @XmlAttribute
    private String version;

    private String contentVersion;

    private Connector connectorConfig = new Connector();
    private AuthenticationStore authenticationStore = new AuthenticationStore();

    private TBAuthConfiguration tbAuthConfiguration = new TBAuthConfiguration();

    /**
     * Serialized as a wrapper element holding one client element per entry; if the wrapper is
     * absent, the empty initial list stays in place.
     */
    @XmlElementWrapper
    @XmlElement(name = "client")
    private List<Client> clients = new ArrayList<>();

    @XmlElementWrapper
    @XmlElement(name = "ehc")
    private List<EHC> ehcs = new ArrayList<>();

    @XmlElementWrapper
    @XmlElement(name = "smcb")
    private List<SMCB> smcbs = new ArrayList<>();

    @XmlElementWrapper
    @XmlElement(name = "clientSystem")
    private List<ClientSystem> clientSystems = new ArrayList<>();


    public PuppetryConfig() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion(String contentVersion) {
        this.contentVersion = contentVersion;
    }

    public Connector getConnectorConfig() {
        return connectorConfig;
    }

    public void setConnectorConfig(Connector connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    public AuthenticationStore getAuthenticationStore() {
        return authenticationStore;
    }

    public void setAuthenticationStore(AuthenticationStore authenticationStore) {
        this.authenticationStore = authenticationStore;
    }

    public TBAuthConfiguration getTbAuthConfiguration() {
        return tbAuthConfiguration;
    }

    public void setTbAuthConfiguration(TBAuthConfiguration tbAuthConfiguration) {
        this.tbAuthConfiguration = tbAuthConfiguration;
    }

    public List<Client> getClients() {
        return clients;
    }

    /**
     * Replaces the live list that addClient and removeClient work on, so the list passed in must
     * be non-null and mutable for those calls to succeed.
     */
    @XmlTransient
    public void setClients(List<Client> clients) {
        this.clients = clients;
    }


    /**
     * Appends to the end of the current list; with an ArrayList this always returns true.
     */
    public boolean addClient(Client client) {
        return this.clients.add(client);
    }


    /**
     * Client overrides no equals, so only the identical instance is removed, and false is returned
     * if it is not in the list.
     */
    public boolean removeClient(Client client) {
        return this.clients.remove(client);
    }

    public List<EHC> getEhcs() {
        return ehcs;
    }

    @XmlTransient
    public void setEhcs(List<EHC> ehcs) {
        this.ehcs = ehcs;
    }

    public List<SMCB> getSmcbs() {
        return smcbs;
    }

    @XmlTransient
    public void setSmcbs(List<SMCB> smcbs) {
        this.smcbs = smcbs;
    }

    public List<ClientSystem> getClientSystems() {
        return clientSystems;
    }

    @XmlTransient
    public void setClientSystems(List<ClientSystem> clientSystems) {
        this.clientSystems = clientSystems;
    }
}
