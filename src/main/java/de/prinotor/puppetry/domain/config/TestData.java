/*
 * Root container of test data that JAXB reads and writes field by field. It holds a version
 * attribute, a separate contentVersion string and four lists written as wrapped client, ehc, smcb
 * and clientSystem elements. The constructor starts every list empty, so each getter returns a
 * non-null list until a setter stores null. Getters return the live lists, and setters store the
 * given reference, so changes are shared in both directions.
 */
package de.prinotor.puppetry.domain.config;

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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class TestData {
    public static final String VERSION_CONSTANT = "1";

    /**
     * The version does represent the actual version of the frameworks config schema and the persistance format.
     * Its not the same as the logic implementation version or the version of the entire jar.
     */
    @XmlAttribute
    private String version = VERSION_CONSTANT;

    /**
     * Has no default and stays null until set. It is independent of the version attribute, which
     * starts at VERSION_CONSTANT.
     */
    private String contentVersion;

    @XmlElementWrapper
    @XmlElement(name = "client")
    private List<Client> clients;

    @XmlElementWrapper
    @XmlElement(name = "ehc")
    private List<EHC> ehcs;

    @XmlElementWrapper
    @XmlElement(name = "smcb")
    private List<SMCB> smcbs;

    @XmlElementWrapper
    @XmlElement(name = "clientSystem")
    private List<ClientSystem> clientSystems;

    /**
     * Creates each list here so callers can add to any of them straight away without a null check.
     */
    public TestData() {
        super();
        this.clients = new ArrayList<>();
        this.ehcs = new ArrayList<>();
        this.smcbs = new ArrayList<>();
        this.clientSystems = new ArrayList<>();
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getContentVersion() {
        return this.contentVersion;
    }

    public void setContentVersion(final String contentVersion) {
        this.contentVersion = contentVersion;
    }

    /**
     * Returns the live list; adding or removing through it changes this object.
     */
    public List<Client> getClients() {
        return this.clients;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes on either side are seen
     * by both.
     */
    @XmlTransient
    public void setClients(final List<Client> clients) {
        this.clients = clients;
    }

    public List<EHC> getEhcs() {
        return this.ehcs;
    }

    @XmlTransient
    public void setEhcs(final List<EHC> ehcs) {
        this.ehcs = ehcs;
    }

    public List<SMCB> getSmcbs() {
        return this.smcbs;
    }

    @XmlTransient
    public void setSmcbs(final List<SMCB> smcbs) {
        this.smcbs = smcbs;
    }

    public List<ClientSystem> getClientSystems() {
        return this.clientSystems;
    }

    @XmlTransient
    public void setClientSystems(final List<ClientSystem> clientSystems) {
        this.clientSystems = clientSystems;
    }
}
