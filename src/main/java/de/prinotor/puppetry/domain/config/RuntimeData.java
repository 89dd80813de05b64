/*
 * Root of the persisted runtime settings: a version attribute that starts at VERSION_CONSTANT and
 * a list of RuntimeClientConfig entries written as client elements. Entries are looked up or
 * created by client id, and they are pruned against the known Client list by comparing
 * Client.getId() with each entry's idRef.
 */
package de.prinotor.puppetry.domain.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class RuntimeData {

    public static final String VERSION_CONSTANT = "1";

    /**
     * The version does represent the actual version of the frameworks config schema and the persistance format.
     * Its not the same as the logic implementation version or the version of the entire jar.
     */
    @XmlAttribute
    private String version = VERSION_CONSTANT;

    @XmlElementWrapper
    @XmlElement(name = "client")
    private List<RuntimeClientConfig> clients = new ArrayList<>();

    public RuntimeData() {
        super();
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * Returns the live list; changes made through it change this object.
     */
    public List<RuntimeClientConfig> getClients() {
        return this.clients;
    }

    @XmlTransient
    public void setClients(final List<RuntimeClientConfig> clients) {
        this.clients = clients;
    }

    /**
     * Returns the first entry whose idRef equals clientId, or appends a new entry with that idRef
     * and returns it. For example, with clients [X], asking for "Y" leaves [X, Y], and asking for
     * "Y" again returns that same Y entry.
     */
    public RuntimeClientConfig getOrAddClientById(final String clientId) {
        final Optional<RuntimeClientConfig> optional = this.clients.stream()
                .filter(runtimeClientConfig -> runtimeClientConfig.getIdRef().equals(clientId))
                .findFirst();

        if (optional.isPresent()) {
            return optional.get();
        } else {
            final RuntimeClientConfig runtimeClientConfig = new RuntimeClientConfig();
            runtimeClientConfig.setIdRef(clientId);
            this.clients.add(runtimeClientConfig);
            return runtimeClientConfig;
        }
    }

    /**
     * Keeps an entry only when some Client in the list has an id equal to its idRef. An empty list
     * removes every entry, and clients without an entry are not added.
     */
    public void removeUnkonwnClients(final List<Client> clients) {
        this.clients.removeIf(
                runtimeClientConfig -> 0 == clients.stream()
                        .filter(client -> client.getId().equals(runtimeClientConfig.getIdRef()))
                        .count()
        );
    }

    /**
     * Removes every entry whose idRef equals clientId; the list is unchanged when nothing matches.
     */
    public void removeClient(final String clientId) {
        this.clients.removeIf(runtimeClientConfig -> clientId.equals(runtimeClientConfig.getIdRef()));
    }

}
