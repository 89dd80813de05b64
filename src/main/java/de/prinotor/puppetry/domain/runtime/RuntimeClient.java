/*
 * Wraps one client's configuration together with its runtime settings and keeps a live list of
 * RuntimeTerminal objects, one per configured terminal. The constructor pairs each configured
 * Terminal with a RuntimeTerminalConfig fetched or created by terminal id. Only after that does it
 * pass the configured list to removeUnkonwnTerminals. addTerminal, removeTerminal and
 * reconnectTerminal change the terminal list and the runtime config together, while the finders
 * only scan the list. The same CardResolver is handed to every terminal built here.
 */
package de.prinotor.puppetry.domain.runtime;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.puppetry.domain.config.CardResolver;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.RuntimeClientConfig;
import de.prinotor.puppetry.domain.config.RuntimeTerminalConfig;
import de.prinotor.puppetry.domain.config.Terminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class RuntimeClient {

    private final CardResolver cardResolver;
    private final Client clientConfig;
    private final RuntimeClientConfig runtimeConfig;
    /**
     * Owned and changed only by this class; outside callers see it through the read-only view from
     * getTerminals.
     */
    private final List<RuntimeTerminal> terminals;

    public RuntimeClient(Client clientConfig, RuntimeClientConfig runtimeConfig, CardResolver cardResolver) {
        this.cardResolver = cardResolver;
        this.clientConfig = clientConfig;
        this.runtimeConfig = runtimeConfig;
        this.terminals = new ArrayList<>();

        for (Terminal terminal : clientConfig.getTerminals()) {
            // Existing runtime settings for this id are reused, so stored card assignments
            // survive; an id seen for the first time gets a new entry.
            RuntimeTerminalConfig terminalRuntimeConfig = runtimeConfig.getOrAddTerminalById(terminal.getId());
            terminals.add(new RuntimeTerminal(terminal, terminalRuntimeConfig, cardResolver));
        }

        // Runs after the loop, so every configured terminal already has its runtime entry when the
        // full configured list is handed over.
        runtimeConfig.removeUnkonwnTerminals(clientConfig.getTerminals());

    }

    public Client getClientConfig() {
        return clientConfig;
    }

    public RuntimeClientConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    public List<RuntimeTerminal> getTerminals() {
        // A read-only view backed by the live list, so it reflects later add, remove and reconnect
        // calls but cannot be changed through it.
        return Collections.unmodifiableList(terminals);
    }

    /**
     * A null ctId is rejected before scanning. findFirst on a parallel stream still keeps list
     * order, so the earliest matching terminal wins when several share a ctId.
     */
    public Optional<RuntimeTerminal> findTerminalByCtId(String ctId) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(ctId);

        return terminals.parallelStream()
                .filter(terminal -> ctId.equals(terminal.getTerminalConfig().getCtId()))
                .findFirst();
    }

    public Optional<RuntimeTerminal> findTerminalByName(String name) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(name);

        return terminals.parallelStream()
                .filter(terminal -> name.equals(terminal.getTerminalConfig().getName()))
                .findFirst();
    }

    /**
     * Duplicates are not checked, so adding a terminal whose id is already present yields a second
     * list entry sharing the same runtime settings.
     */
    public RuntimeTerminal addTerminal(Terminal terminal) {
        RuntimeTerminalConfig terminalRuntimeConfig = runtimeConfig.getOrAddTerminalById(terminal.getId());
        RuntimeTerminal runtimeTerminal = new RuntimeTerminal(terminal, terminalRuntimeConfig, cardResolver);
        terminals.add(runtimeTerminal);

        return runtimeTerminal;
    }

    public boolean removeTerminal(Terminal terminal) {
        for (RuntimeTerminal inTerminal : terminals) {
            // Matches by Terminal.equals on the configuration, but removes the runtime entry by
            // id. With no match it returns false and the runtime config is left alone. Returning
            // inside the loop means the list is never changed while it is still being iterated.
            if (inTerminal.getTerminalConfig().equals(terminal)) {
                runtimeConfig.removeTerminal(terminal.getId());
                
                return terminals.remove(inTerminal);
            }
        }
        
        return false;
    }

    /**
     * Drops the given object, then builds a new one from the same Terminal and its stored
     * settings, so the card map is rebuilt from the stored slot assignments. If the old object was
     * not in the list, the new one is still added.
     */
    public RuntimeTerminal reconnectTerminal(RuntimeTerminal runtimeTerminal) {
        terminals.remove(runtimeTerminal);

        RuntimeTerminalConfig terminalRuntimeConfig = runtimeConfig.getOrAddTerminalById(runtimeTerminal.getTerminalConfig().getId());
        RuntimeTerminal newRuntimeTerminal = new RuntimeTerminal(runtimeTerminal.getTerminalConfig(), terminalRuntimeConfig, cardResolver);
        terminals.add(newRuntimeTerminal);

        return newRuntimeTerminal;
    }

}
