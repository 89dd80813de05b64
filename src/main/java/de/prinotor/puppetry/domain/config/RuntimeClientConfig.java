/*
 * Holds the runtime settings of one client for JAXB, which reads and writes the fields directly:
 * an idRef that links it to a client, an active flag, a list of terminal settings and a list of
 * service hooks. Terminal entries are created on demand by getOrAddTerminalById. They are pruned
 * against a list of known Terminal objects by comparing each Terminal.getId() with an entry's
 * idRef. The getters return the live lists, so a caller that changes them changes this object.
 */
package de.prinotor.puppetry.domain.config;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Runtime configuration of a client entity, bound to it by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class RuntimeClientConfig {

    /**
     * Maps a client entity to its runtime configuration
     */
    private String idRef;

    /**
     * Starts as true, so a newly built entry counts as active, and so does one read from XML that
     * has no active element.
     */
    private boolean active = true;

    /**
     * List of the client´s terminals (it´s slots)
     */
    @XmlElementWrapper
    @XmlElement(name = "terminal")
    private List<RuntimeTerminalConfig> terminals = new ArrayList<>();

    /**
     * List of the activated and deactivated services on the client.
     */
    @XmlElementWrapper
    @XmlElement(name = "serviceHook")
    private List<ServiceHook> serviceHooks = new ArrayList<>();

    public RuntimeClientConfig() {
        super();
    }

    public String getIdRef() {
        return this.idRef;
    }

    public void setIdRef(final String idRef) {
        this.idRef = idRef;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public List<RuntimeTerminalConfig> getTerminals() {
        return this.terminals;
    }

    public void setTerminals(final List<RuntimeTerminalConfig> terminals) {
        this.terminals = terminals;
    }

    /**
     * Returns the first entry in list order whose idRef equals terminalId. If none matches, it
     * appends a new entry that has only its idRef set and returns it. For example, with entries
     * [A, B], asking for "C" appends C and returns it, and a second call for "C" returns that same
     * instance.
     */
    public RuntimeTerminalConfig getOrAddTerminalById(final String terminalId) {
        final Optional<RuntimeTerminalConfig> optional = this.terminals.stream()
                .filter(terminal -> terminal.getIdRef().equals(terminalId))
                .findFirst();

        if (optional.isPresent()) {
            return optional.get();
        } else {
            final RuntimeTerminalConfig runtimeTerminalConfig = new RuntimeTerminalConfig();
            runtimeTerminalConfig.setIdRef(terminalId);
            this.terminals.add(runtimeTerminalConfig);
            return runtimeTerminalConfig;
        }
    }

    /**
     * Keeps an entry only if at least one given Terminal has an id equal to the entry's idRef. For
     * example, entries [A, B] checked against terminals [B, C] leave [B]; C is not added. An empty
     * list removes every entry.
     */
    public void removeUnkonwnTerminals(final List<Terminal> terminals) {
        this.terminals.removeIf(
                runtimeTerminalConfig -> 0 == terminals.stream()
                        .filter(terminal -> terminal.getId().equals(runtimeTerminalConfig.getIdRef()))
                        .count()
        );
    }

    /**
     * Removes every entry whose idRef equals terminalId, duplicates included. The list is
     * unchanged when nothing matches.
     */
    public void removeTerminal(final String terminalId) {
        this.terminals.removeIf(runtimeTerminalConfig -> terminalId.equals(runtimeTerminalConfig.getIdRef()));
    }

    // ------------
    // Service Hooks
    // ------------

    public List<ServiceHook> getServiceHooks() {
        return this.serviceHooks;
    }

    /**
     * Appends without checking ids, so two hooks with the same id can coexist; getServiceHook then
     * returns the one added first.
     */
    public void addServiceHook(final ServiceHook hook) {
        this.serviceHooks.add(hook);
    }

    public void removeServiceHook(final ServiceHook hook) {
        this.serviceHooks.remove(hook);
    }

    public void clearServiceHooks() {
        this.serviceHooks.clear();
    }

    /**
     * Rejects a null id through Validator2 before searching. The result is empty when no hook
     * matches or when the list was set to null. findFirst keeps list order even on a parallel
     * stream.
     */
    public Optional<ServiceHook> getServiceHook(final String id) {
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(id, "Parameter id must not be null!");
        if (null != this.serviceHooks) {
            return this.serviceHooks.parallelStream().filter(sh -> sh.getId().equals(id)).findFirst();
        }
        return Optional.empty();
    }

    /**
     * Stores the given list itself, so later add, remove and clear calls act on the caller's list.
     */
    @XmlTransient
    public void setServiceHooks(final List<ServiceHook> serviceHooks) {
        this.serviceHooks = serviceHooks;
    }

}
