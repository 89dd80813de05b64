/*
 * Holds the runtime view of the whole configuration as a tree of RuntimeClient, RuntimeTerminal
 * and PluggedCard objects, plus error states keyed by error condition. The constructor uses the
 * given PuppetryConfig both as card resolver and client-system resolver. It pairs each configured
 * client with runtime data fetched or created by id, passes the configured clients to
 * removeUnkonwnClients, and records the start time last. Most card queries go through
 * findTerminalsByCtId, which first picks clients by principal, client system and optional
 * workplace, and then picks terminals by optional ctId.
 */
package de.prinotor.puppetry.domain.runtime;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.puppetry.domain.config.CardResolver;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.ClientSystemResolver;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeClientConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.SMCB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeConnector {

    private final static Logger LOG = LoggerFactory.getLogger(RuntimeConnector.class);

    private final CardResolver cardResolver;
    private final ClientSystemResolver clientSystemResolver;
    private final Connector connectorConfig;
    private final RuntimeData runtimeData;
    /**
     * Mutable list shared with callers through getClients; addClient and removeClient keep it in
     * step with runtimeData.
     */
    private final List<RuntimeClient> clients;
    /**
     * Set as the last constructor step, after all clients and terminals are built.
     */
    private final Date started;
    /**
     * One entry per error condition; a later state with the same condition replaces the earlier
     * one.
     */
    private final Map<String, ErrorState> errorStates = new HashMap<>();

    public RuntimeConnector(PuppetryConfig puppetryConfig, RuntimeData runtimeData) {
        // The same PuppetryConfig object answers both card and client-system lookups.
        this.cardResolver = puppetryConfig;
        this.clientSystemResolver = puppetryConfig;
        this.connectorConfig = puppetryConfig.getConnectorConfig();
        this.runtimeData = runtimeData;
        this.clients = new ArrayList<>();

        for (Client client : puppetryConfig.getClients()) {
            // Reuses existing runtime data for the client id or creates it, so active flags and
            // terminal settings carry over.
            RuntimeClientConfig clientRuntimeConfig = runtimeData.getOrAddClientById(client.getId());
            clients.add(new RuntimeClient(client, clientRuntimeConfig, cardResolver));
        }

        // Runs only after every configured client has its runtime entry, with the full configured
        // list.
        runtimeData.removeUnkonwnClients(puppetryConfig.getClients());

        this.started = new Date();
    }

    public Connector getConnectorConfig() {
        return connectorConfig;
    }

    public RuntimeData getRuntimeData() {
        return runtimeData;
    }

    public List<RuntimeClient> getClients() {
        // Returns the live list itself, unlike RuntimeClient.getTerminals, so changes made by the
        // caller affect this connector.
        return clients;
    }

    /**
     * Collects into a new list holding only clients whose runtime config is active;
     * findClientByUsername relies on this filter.
     */
    public List<RuntimeClient> getActiveClients() {

        return clients.stream().filter((c) -> {
            return c.getRuntimeConfig().isActive();
        }).collect(Collectors.toList());
    }

    /**
     * Appends without a duplicate check; the result is that of List.add, which for this ArrayList
     * is true.
     */
    public boolean addClient(Client newClient) {
        RuntimeClientConfig clientRuntimeConfig = runtimeData.getOrAddClientById(newClient.getId());
        return clients.add(new RuntimeClient(newClient, clientRuntimeConfig, cardResolver));
    }

    /**
     * Returns null, not an empty Optional, when no id matches; findClientById is the Optional form
     * of this lookup.
     */
    public RuntimeClient getClient(String clientId) {
        for (RuntimeClient client : clients) {
            if (client.getClientConfig().getId().equals(clientId)) {
                return client;
            }
        }

        return null;
    }

    /**
     * Removes the runtime data by id and then the list entry. Returning inside the loop ends
     * iteration before the list is changed further; with no match, false is returned and nothing
     * changes.
     */
    public boolean removeClient(String clientId) {
        for (RuntimeClient runtimeClient : clients) {
            if (runtimeClient.getClientConfig().getId().equals(clientId)) {
                runtimeData.removeClient(clientId);
                return clients.remove(runtimeClient);
            }
        }
        
        return false;
    }

    public Date getStarted() {
        return started;
    }

    public Map<String, ErrorState> getErrorStates() {
        return Collections.unmodifiableMap(errorStates);
    }

    public void addErrorStates(ErrorState state) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(state);
        // Checks the field, which is initialised at declaration; the entry key is the state's
        // error condition.
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(errorStates);

        errorStates.put(state.getErrorCondition(), state);
    }

    public Optional<RuntimeClient> findClientById(String id) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(id);

        return clients.parallelStream()
                .filter(client -> id.equals(client.getClientConfig().getId()))
                .findFirst();
    }

    /**
     * Returns every client sharing the principal, or an empty list when none does.
     */
    public List<RuntimeClient> findClientByPrincipalId(String principalId) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(principalId);

        return clients.parallelStream()
                .filter(client -> principalId.equals(client.getClientConfig().getPrincipalId()))
                .collect(Collectors.toList());
    }

    /**
     * Principal and client system must both match, but workplace is compared only when present.
     * Example: ("p1", "cs1", Optional.empty()) returns p1/cs1 clients at every workplace, while
     * Optional.of("w2") keeps only those at w2. The Optional itself must not be null.
     */
    public List<RuntimeClient> findClientByIds(String principalId, String clientSystemId, Optional<String> workplaceId) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(principalId);
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(clientSystemId);
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(workplaceId);

        return clients.parallelStream()
                .filter(client -> principalId.equals(client.getClientConfig().getPrincipalId())
                && clientSystemId.equals(client.getClientConfig().getClientSystemId())
                && (!workplaceId.isPresent() || workplaceId.get().equals(client.getClientConfig().getWorkplaceId())))
                .collect(Collectors.toList());
    }

    public List<RuntimeClient> findClientByUsername(String requestedUsername) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(requestedUsername);

        // Read once, before filtering, and used for every client whose system does not override
        // authentication data.
        AuthenticationData defaultAuthenticationData = getConnectorConfig().getDefaultAuthenticationData();

        return getActiveClients().parallelStream()
                .filter(client -> {

                    // Only active clients are checked. The username comes from the client system
                    // when it overrides authentication data, otherwise from the connector default,
                    // and must equal the requested name exactly.
                    ClientSystem clientSystem = getClientSystem(client.getClientConfig());
                    String username;

                    if (clientSystem.isAuthenticationDataOverride()) {
                        username = clientSystem.getAuthenticationData().getUsername();
                    } else {
                        username = defaultAuthenticationData.getUsername();
                    }

                    return requestedUsername.equals(username);
                })
                .collect(Collectors.toList());
    }

    /**
     * Walks clients and terminals in list order and returns the first hit.
     * RuntimeTerminal.findCardByHandle answers empty for disconnected terminals, so their cards
     * are never found.
     */
    public Optional<PluggedCard> findCardByHandle(final String cardHandle) {
        for (RuntimeClient client : getClients()) {
            for (RuntimeTerminal runtimeTerminal : client.getTerminals()) {
                Optional<PluggedCard> pluggedCard = runtimeTerminal.findCardByHandle(cardHandle);
                if (pluggedCard.isPresent()) {
                    return pluggedCard;
                }
            }
        }

        return Optional.empty();
    }

    public Optional<PluggedCard> findCardByIccsn(final String iccsn) {
        // A null or blank ICCSN returns empty without scanning. Otherwise getCards is used, so
        // disconnected terminals contribute nothing and connected ones include their SMC-KT card.
        if (iccsn != null && !iccsn.trim().isEmpty()) {
            return getClients().stream()
                    .flatMap(client -> client.getTerminals().stream())
                    .flatMap(terminal -> terminal.getCards().values().stream())
                    .filter(pc -> pc.getCard().getIccsn().equals(iccsn))
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    /**
     * Collects every plugged card with this card id, so a card configured in several terminals is
     * listed once per terminal. cardId must not be null, because equals is called on it.
     */
    public List<PluggedCard> findCardById(final String cardId) {
        List<PluggedCard> cards = new ArrayList<>();

        for (RuntimeClient client : getClients()) {
            for (RuntimeTerminal terminal : client.getTerminals()) {
                for (PluggedCard pluggedCard : Collections.unmodifiableCollection(terminal.getCards().values())) {
                    if (cardId.equals(pluggedCard.getCard().getId())) {
                        cards.add(pluggedCard);
                    }
                }
            }
        }

        return cards;
    }

    /**
     * Terminals come from findTerminalsByCtId. A given slot narrows each terminal to that one
     * slot, and an empty cardTypes list means no type filter. The finally block logs "Done" even
     * when a lookup throws.
     */
    public List<PluggedCard> findCards(final String clientId, final String clientSystemId, final Optional<String> workplaceId, final Optional<String> ctId,
            final Optional<Integer> optSlot, final List<CardType> cardTypes) {
        LOG.trace("getPluggedCards({},{},{},{},{},{})...", clientId, clientSystemId, workplaceId, ctId, optSlot, cardTypes);

        List<PluggedCard> returnCards = new ArrayList<>();

        try {
            List<RuntimeTerminal> terminals = findTerminalsByCtId(clientId, clientSystemId, workplaceId, ctId);

            for (RuntimeTerminal terminal : terminals) {

                Map<Integer, PluggedCard> cards;

                if (optSlot.isPresent()) {
                    cards = new HashMap<>();
                    // Reads through getCards, so a disconnected terminal yields nothing here, and
                    // slot 4 can return the terminal's SMC-KT card. A free slot adds no entry.
                    PluggedCard runtimeCard = terminal.getCards().get(optSlot.get());
                    if (runtimeCard != null) {
                        cards.put(optSlot.get(), runtimeCard);
                    }
                } else {
                    cards = terminal.getCards();
                }

                for (int slot : cards.keySet()) {
                    PluggedCard pluggedCard = cards.get(slot);

                    // An empty type list accepts every card; otherwise the card type must be in
                    // the list.
                    if (cardTypes.isEmpty() || cardTypes.contains(pluggedCard.getCard().getCardType())) {
                        returnCards.add(pluggedCard);
                    }
                }
            }
        } finally {
            LOG.trace("getPluggedCards({},{},{},{},{},{})... Done [{}]", clientId, clientSystemId, workplaceId, ctId, optSlot, cardTypes, returnCards);
        }

        return returnCards;
    }

    /**
     * The workplace is required here, since it is wrapped with Optional.of. The search stops at
     * the first terminal holding the handle. If that card has the wrong type, empty is returned
     * rather than searching further terminals.
     */
    public Optional<PluggedCard> findCard(final String clientId, final String clientSystemId, final String workplaceId, final String cardHandle, Optional<CardType> cardType) {

        Optional<PluggedCard> pluggedCard;

        List<RuntimeTerminal> terminals = findTerminalsByCtId(clientId, clientSystemId, Optional.of(workplaceId), Optional.empty());

        for (RuntimeTerminal terminal : terminals) {
            pluggedCard = terminal.findCardByHandle(cardHandle);

            if (pluggedCard.isPresent()) {
                if (cardType.isPresent() && cardType.get() != pluggedCard.get().getCard().getCardType()) {
                    return Optional.empty();
                } else {
                    return pluggedCard;
                }
            }
        }

        return Optional.empty();
    }
    
    public Optional<PluggedCard> findCard(final String clientId, final String clientSystemId, final String workplaceId, final String iccsn) {

        // Same terminal selection as the handle variant; findCardByICCSN rejects a null ICCSN and
        // answers empty for disconnected terminals.
        List<RuntimeTerminal> terminals = findTerminalsByCtId(clientId, clientSystemId, Optional.of(workplaceId), Optional.empty());

        for (RuntimeTerminal terminal : terminals) {
            Optional<PluggedCard> pluggedCard = terminal.findCardByICCSN(iccsn);
            if (pluggedCard.isPresent()) {
                return pluggedCard;
            }
        }

        return Optional.empty();
    }

    /**
     * Returns a card only when exactly one matches. Example: no ctId and no slot, with two cards
     * across the matching terminals, gives a logged error and an empty result; zero matches gives
     * empty without logging.
     */
    public Optional<PluggedCard> findCard(final String clientId, final String clientSystemId, final Optional<String> workplaceId, final Optional<String> ctId, final Optional<Integer> slot) {
        LOG.trace("getPluggedCard({},{},{},{},{})...", clientId, clientSystemId, workplaceId, ctId, slot);

        Optional<PluggedCard> runtimeCard = Optional.empty();

        try {
            List<PluggedCard> cards = findCards(clientId, clientSystemId, workplaceId, ctId, slot, Collections.emptyList());

            if (cards.size() == 1) {
                runtimeCard = Optional.of(cards.get(0));
            } else if (cards.size() > 1) {
                LOG.error("Unable to resolve plugged card because of multiple results. No plugged card will be returned!");
            }
        } finally {
            LOG.trace("getPluggedCard({},{},{},{},{},{})... Done", clientId, clientSystemId, workplaceId, ctId, slot, runtimeCard);
        }

        return runtimeCard;
    }

    public Optional<RuntimeTerminal> findTerminalById(String id, String terminalId) {
        LOG.trace("findTerminalById({},{})...", id, terminalId);

        List<RuntimeTerminal> runtimeTerminals = new ArrayList<>();

        try {
            // The terminal id is searched only among the terminals of the client with the given
            // id; an unknown client gives empty.
            Optional<RuntimeClient> optionalRuntimeClient = findClientById(id);

            if (optionalRuntimeClient.isPresent()) {
                return optionalRuntimeClient.get().getTerminals().parallelStream()
                        .filter(terminal -> terminalId.equals(terminal.getTerminalConfig().getId()))
                        .findFirst();
            } else {
                return Optional.empty();
            }
        } finally {
            LOG.trace("findTerminalById({},{})... Done", terminalId, runtimeTerminals);
        }
    }

    public Optional<RuntimeTerminal> findTerminalById(String terminalId) {
        LOG.trace("findTerminalById({})...", terminalId);

        Optional<RuntimeTerminal> runtimeTerminal = Optional.empty();

        try {
            // Clients are searched in list order, so when two clients hold terminals with the same
            // id, the earlier client's terminal is returned.
            for (RuntimeClient client : getClients()) {
                runtimeTerminal = client.getTerminals().parallelStream()
                        .filter(terminal -> terminalId.equals(terminal.getTerminalConfig().getId()))
                        .findFirst();

                if (runtimeTerminal.isPresent()) {
                    return runtimeTerminal;
                }
            }

            return runtimeTerminal;
        } finally {
            LOG.trace("findTerminalById({})... Done [{}]", terminalId, runtimeTerminal.orElse(null));
        }
    }

    public List<RuntimeTerminal> findTerminalsByCtId(String id, String clientSystemId, Optional<String> workplaceId, Optional<String> optCtId) {
        LOG.trace("getTerminals({},{},{},{})...", id, clientSystemId, workplaceId, optCtId);

        List<RuntimeTerminal> runtimeTerminals = new ArrayList<>();

        try {
            // Clients are matched as in findClientByIds, so an empty workplace takes terminals
            // from all workplaces of that principal and client system.
            List<RuntimeClient> clients = findClientByIds(id, clientSystemId, workplaceId);

            List<RuntimeTerminal> foundTerminals;

            for (RuntimeClient client : clients) {
                if (optCtId.isPresent()) {
                    foundTerminals = client.getTerminals().parallelStream()
                            .filter(terminal -> optCtId.get().equals(terminal.getTerminalConfig().getCtId()))
                            .collect(Collectors.toList());
                } else {
                    foundTerminals = client.getTerminals();
                }

                // The filter runs against the result collected so far, before this client's
                // terminals are added. So a ctId already taken from an earlier client is skipped,
                // while duplicates within one client's own list are all kept. Example: clients A
                // and B both have CT1, and only A's CT1 is returned.
                runtimeTerminals.addAll(foundTerminals.stream().filter(terminal -> (runtimeTerminals.stream().filter(rt -> rt.getTerminalConfig().getCtId().equals(terminal.getTerminalConfig().getCtId())).count() == 0)).collect(Collectors.toList()));
            }

            return runtimeTerminals;
        } finally {
            LOG.trace("getTerminals({},{},{},{})... Done [{}]", id, clientSystemId, workplaceId, optCtId, runtimeTerminals);
        }
    }

    public Optional<RuntimeTerminal> findTerminalByCtId(String id, String clientSystemId, Optional<String> workplaceId, String ctId) {
        // Takes the first terminal of that deduplicated list, so clients earlier in the list take
        // precedence.
        return findTerminalsByCtId(id, clientSystemId, workplaceId, Optional.of(ctId)).stream().findFirst();
    }

    public List<String> findWorkplacesByCtId(String ctId) {
        // Collects the workplace of each client whose terminal with this ctId is marked local.
        // Each workplace appears once, in client order; a null ctId is rejected by
        // RuntimeClient.findTerminalByCtId.
        List<String> workplaceIds = new ArrayList<>();

        for (RuntimeClient client : getClients()) {
            Optional<RuntimeTerminal> optRuntimeTerminal = client.findTerminalByCtId(ctId);

            if (optRuntimeTerminal.isPresent() && optRuntimeTerminal.get().getTerminalConfig().isLocal()) {
                String workplaceId = client.getClientConfig().getWorkplaceId();
                if (!workplaceIds.contains(workplaceId)) {
                    workplaceIds.add(workplaceId);
                }
            }
        }

        return workplaceIds;
    }

    public ClientSystem getClientSystem(Client client) {
        // Delegates to the PuppetryConfig passed to the constructor.
        return clientSystemResolver.getClientSystem(client);
    }

    /**
     * Builds a new flat list from getCards of every terminal, so disconnected terminals add
     * nothing and connected ones add their SMC-KT card.
     */
    private List<PluggedCard> allPluggedCards() {
        List<PluggedCard> ret = new ArrayList<>();
        for (RuntimeClient client : getClients()) {
            for (RuntimeTerminal terminal : client.getTerminals()) {
                ret.addAll(Collections.unmodifiableCollection(terminal.getCards().values()));
            }
        }
        return ret;
    }

    /**
     * Returns the SMC-B of the first plugged card, in client and terminal order, whose directory
     * mail list contains the address.
     */
    public Optional<SMCB> getPluggedSMCBbyEMail(String cardEMail) {

        for (PluggedCard card : allPluggedCards()) {
            if (pluggedCardHasMail(card, cardEMail)) {
                return Optional.of(card.getSMCB());
            }
        }

        return Optional.empty();
    }

    private boolean pluggedCardHasMail(PluggedCard card, String cardEMail) {
        // Each filter drops the card when it is not an SMC-B or when any object on the path to the
        // mail list is null, so missing data yields false instead of an exception.
        return Optional.of(card)
                .filter(PluggedCard::isSMCB)
                .map(PluggedCard::getSMCB)
                .filter(Objects::nonNull)
                .filter(smcb -> smcb.getKomLeData() != null)
                .filter(smcb -> smcb.getKomLeData().getVzdData() != null)
                .filter(smcb -> smcb.getKomLeData().getVzdData().getMails() != null)
                .filter(smcb -> smcb.getKomLeData().getVzdData().getMails().contains(cardEMail))
                .isPresent();

    }
}
