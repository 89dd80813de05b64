/*
 * Manages each client's card terminals on two layers that are kept in step: the persistent
 * configuration (Client and Terminal from PuppetryConfig) and the live runtime model
 * (RuntimeClient and RuntimeTerminal from RuntimeConnector). The configuration methods look
 * terminals up by client id and terminal id, and every add or remove is mirrored into the runtime
 * client. The runtime methods change connection state and slot occupancy. Each effective change is
 * reported through sendEvent to the EventServiceController, with parameter maps built by
 * terminalParams and cardParams. Events go out only when something actually changes, and card
 * events only while the terminal is connected. A failed send is logged, never thrown.
 */
package de.prinotor.puppetry.controller;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.dranovia.connector.events.CardEvent;
import de.prinotor.dranovia.connector.events.EventDefinition;
import de.prinotor.dranovia.connector.events.TerminalEvent;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.controller.mail.MailController;
import de.prinotor.puppetry.controller.validation.TerminalValidator;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.testcase.ClientState;
import de.prinotor.puppetry.domain.config.testcase.TerminalState;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCases;
import de.prinotor.puppetry.domain.config.testcase.step.ConnectTerminalStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.EjectCardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.InsertCardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.resolver.Reference;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.prinotor.puppetry.domain.validation.ValidationResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The card terminals of the clients: their configuration, their connection, and the cards
 * plugged into their slots, with the CETP events a real terminal causes.
 */
public class MailService {

    /**
     * Used by sendEvent to log events that could not be delivered, so the caller's state change
     * still stands.
     */
    private static final Logger log = LoggerFactory.getLogger(MailService.class);

    /**
     * Persistent model, searched for clients, terminals, cards and test cases; configuration
     * changes are applied to its objects directly.
     */
    private final PuppetryConfig config;
    /**
     * Runtime model holding connection state and plugged cards per terminal; it is looked up
     * independently of config, so a client must exist in both.
     */
    private final RuntimeConnector connector;
    /**
     * Receives every terminal and card event, always with the affected client's configuration
     * attached.
     */
    private final EventServiceController eventService;

    public MailService(PuppetryConfig config, RuntimeConnector connector, EventServiceController eventService,
            MailController mailController) {
        this.config = config;
        this.connector = connector;
        this.eventService = eventService;
    }

    // ######### Terminal configuration #########

    public List<Terminal> getTerminals(String clientId) {
        // Goes through getClient, so an empty or unknown client id fails before any list is
        // returned.
        return getClient(clientId).getTerminals();
    }

    /**
     * The search covers only this client's terminals, and the first id match wins; an unknown id
     * ends in IllegalArgumentException naming that id.
     */
    public Terminal getTerminal(String clientId, String terminalId) {
        ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(terminalId, "Terminal's id must not be null");
        return getClient(clientId).getTerminals().stream()
                .filter(t -> terminalId.equals(t.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("Terminal with id %s does not exist", terminalId)));
    }

    /**
     * @return a terminal with this ctId of another client, to take its settings over
     */
    public Optional<Terminal> getPrototypeTerminal(String clientId, String ctId) {
        // Skips the client with this id and returns the first terminal with an equal ctId, in
        // client order and then terminal order. A null clientId excludes no client, and a null
        // ctId makes the equals call throw NullPointerException.
        return config.getClients().stream()
                .filter(c -> !c.getId().equals(clientId))
                .flatMap(c -> c.getTerminals().stream())
                .filter(t -> ctId.equals(t.getCtId()))
                .findFirst();
    }

    /**
     * @return a new terminal with a free name and ctId, not yet added
     */
    public Terminal createTerminal(String clientId) {
        // Called just to reject an empty or unknown client id before anything is built; its result
        // is not needed.
        getClient(clientId);
        final Terminal terminal = new Terminal();
        // Counts up from 1 until the name is unused by every terminal of every client; for
        // example, with Kartenterminal 1 and Kartenterminal 2 taken, cnt ends at 3.
        int cnt = 0;
        String name;
        do {
            cnt++;
            name = "Kartenterminal " + cnt;
        } while (terminalExists(name));
        terminal.setName(name);
        // The ctId reuses the final counter, so its number matches the name's, e.g. CT-3 for
        // Kartenterminal 3.
        terminal.setCtId("CT-" + cnt);
        return terminal;
    }

    public Terminal addTerminal(String clientId, Terminal data) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(data, "Terminal must not be null");
        ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(data.getCtId(), "Terminal's ctId must not be null");
        // Only id-less data is accepted; the stored terminal is the one
        // Terminal.createPersistentTerminal builds from it, not the data object itself.
        ILLEGAL_ARGUMENT_VALIDATOR.isTrue(data.getId() == null || data.getId().isEmpty(),
                "A new terminal must not have an id");
        final Client client = getClient(clientId);
        // The ctId must be unique within this client only, so other clients may hold a terminal
        // with the same ctId, which getPrototypeTerminal relies on.
        ILLEGAL_ARGUMENT_VALIDATOR.isTrue(client.getTerminals().stream().noneMatch(t -> data.getCtId().equals(t.getCtId())),
                String.format("Terminal with ctId %s already exists", data.getCtId()));

        final Terminal terminal = Terminal.createPersistentTerminal(data);
        // The same terminal object goes into the configuration and then the runtime client, so
        // both layers refer to one instance.
        client.addTerminal(terminal);
        getRuntimeClient(clientId).addTerminal(terminal);
        return terminal;
    }

    /**
     * Finds the stored terminal by data's id and copies every editable setting onto it; the stored
     * object is returned, not data.
     */
    public Terminal updateTerminal(String clientId, Terminal data) {
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(data, "Terminal must not be null");
        final Terminal terminal = getTerminal(clientId, data.getId());
        // The protection check runs before any setter, so a rejected update leaves the terminal
        // unchanged.
        ILLEGAL_ARGUMENT_VALIDATOR.isFalse(terminal.isProtected(), "Changing a protected terminal is forbidden");
        terminal.setCtId(data.getCtId());
        terminal.setName(data.getName());
        terminal.setMacAddress(data.getMacAddress());
        terminal.setIpv4Address(data.getIpv4Address());
        terminal.setIpv6Address(data.getIpv6Address());
        terminal.setNumberOfSlots(data.getNumberOfSlots());
        terminal.setPhysical(data.isPhysical());
        terminal.setLocal(data.isLocal());
        terminal.setSmcKT(data.getSmcKT());
        return terminal;
    }

    public Terminal renameTerminal(String clientId, String terminalId, String newName) {
        ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(newName, "Terminal's new name must not be null");
        final Terminal terminal = getTerminal(clientId, terminalId);
        terminal.setName(newName);
        return terminal;
    }

    /**
     * Removes a terminal that is neither protected nor referenced by a test case.
     */
    public void removeTerminal(String clientId, String terminalId) {
        // Both checks run before anything is removed, so a rejected call changes neither layer.
        final Terminal terminal = getTerminal(clientId, terminalId);
        ILLEGAL_ARGUMENT_VALIDATOR.isFalse(terminal.isProtected(), "Removing a protected terminal is forbidden");
        ILLEGAL_ARGUMENT_VALIDATOR.isTrue(findTerminalReferences(terminal).isEmpty(),
                "Removing a referenced terminal is forbidden");
        // Removal is done in the configuration and in the runtime client, mirroring addTerminal.
        getClient(clientId).removeTerminal(terminal);
        getRuntimeClient(clientId).removeTerminal(terminal);
    }

    /**
     * @return the test cases that use the terminal in their initial state or in a step
     */
    public List<Reference<Terminal>> resolveTerminalReferences(String clientId, String terminalId) {
        // The terminal must exist for this client; the search itself then runs over the test cases
        // of all clients.
        return findTerminalReferences(getTerminal(clientId, terminalId));
    }

    public ValidationResult validateTerminal(Terminal terminal) {
        // A new validator is built per call, so it always checks against the current
        // configuration.
        return new TerminalValidator(config).validate(terminal);
    }

    // ######### Terminal runtime #########

    /**
     * Connects or disconnects a terminal; a change sends CT/CONNECTED or CT/DISCONNECTED.
     */
    public RuntimeTerminal setTerminalConnected(String clientId, String terminalId, boolean connected) {
        // The runtime client is fetched first, so an unknown client fails before the terminal
        // lookup.
        final RuntimeClient client = getRuntimeClient(clientId);
        final RuntimeTerminal terminal = getRuntimeTerminal(clientId, terminalId);
        // State and event change only when the flag differs; repeating the same value is a silent
        // no-op, e.g. resetContext on an already connected terminal sends nothing.
        if (terminal.getRuntimeConfig().isConnected() != connected) {
            terminal.getRuntimeConfig().setConnected(connected);
            sendEvent(connected ? TerminalEvent.TERMINAL_CONNECTED : TerminalEvent.TERMINAL_DISCONNECTED, client,
                    terminalParams(terminal));
        }
        return terminal;
    }

    /**
     * Plugs the card into the slot; sends CARD/INSERTED while the terminal is connected.
     *
     * @throws ConfigurationException if the card is unknown, the slot is not one of the terminal's
     *                                card slots or is taken
     */
    public RuntimeTerminal insertCard(String clientId, String terminalId, int slot, String cardId)
            throws ConfigurationException {
        // Checks run in order: client, terminal, card, slot range, slot free; the first failure
        // throws and nothing is plugged.
        final RuntimeClient client = getRuntimeClient(clientId);
        final RuntimeTerminal terminal = getRuntimeTerminal(clientId, terminalId);
        final Card card = config.getCardById(cardId);
        if (card == null) {
            throw new ConfigurationException(String.format("Card with id %s does not exist", cardId));
        }
        // Valid slots are 1 to numberOfSlots, except RuntimeTerminal.SMC_KT_SLOT, which is never
        // offered here even when it lies inside that range.
        if (slot < 1 || slot > terminal.getTerminalConfig().getNumberOfSlots() || slot == RuntimeTerminal.SMC_KT_SLOT) {
            throw new ConfigurationException(String.format("Terminal %s has no card slot %s",
                    terminal.getTerminalConfig().getName(), slot));
        }
        if (terminal.getCardBySlot(slot).isPresent()) {
            throw new ConfigurationException(String.format("Slot %s of terminal %s is taken", slot,
                    terminal.getTerminalConfig().getName()));
        }
        // The card is plugged even while the terminal is disconnected; only the CARD/INSERTED
        // event depends on the connection.
        final Optional<PluggedCard> plugged = terminal.addCard(slot, card);
        if (plugged.isPresent() && terminal.getRuntimeConfig().isConnected()) {
            sendEvent(CardEvent.CARD_INSERTED, client, cardParams(plugged.get()));
        }
        return terminal;
    }

    /**
     * Pulls the card out of the slot; sends CARD/REMOVED while the terminal is connected.
     *
     * @throws ConfigurationException if the slot holds no card
     */
    public RuntimeTerminal ejectCard(String clientId, String terminalId, int slot) throws ConfigurationException {
        // Unlike removeCard, an empty slot is an error here; the actual removal and event are
        // delegated, which looks the terminal up again.
        final RuntimeTerminal terminal = getRuntimeTerminal(clientId, terminalId);
        if (!terminal.getCardBySlot(slot).isPresent()) {
            throw new ConfigurationException(String.format("Slot %s of terminal %s holds no card", slot,
                    terminal.getTerminalConfig().getName()));
        }
        removeCard(clientId, terminalId, slot);
        return terminal;
    }

    /**
     * Pulls the card out of the slot, if there is one; sends CARD/REMOVED while the terminal is
     * connected.
     */
    public void removeCard(String clientId, String terminalId, int slot) {
        // An empty slot gives an empty Optional and nothing happens, which lets resetTerminals
        // call this for any slot without checks.
        final RuntimeClient client = getRuntimeClient(clientId);
        final RuntimeTerminal terminal = getRuntimeTerminal(clientId, terminalId);
        final Optional<PluggedCard> removed = terminal.removeCard(slot);
        if (removed.isPresent() && terminal.getRuntimeConfig().isConnected()) {
            sendEvent(CardEvent.CARD_REMOVED, client, cardParams(removed.get()));
        }
    }

    /**
     * Takes a plugged card out of its terminal, or, when it is not to be ejected, resets it: it is
     * plugged in again and gets a new card handle and the initial state of its PINs.
     *
     * @throws ConfigurationException if no terminal holds the card
     */
    public void removeCard(PluggedCard card, boolean eject) throws ConfigurationException {
        // Searches every client and terminal for the slot the card claims and compares by
        // identity, so only this exact PluggedCard instance matches, not an equal copy.
        for (RuntimeClient client : connector.getClients()) {
            for (RuntimeTerminal terminal : client.getTerminals()) {
                final Optional<PluggedCard> plugged = terminal.getCardBySlot(card.getSlotId());
                if (plugged.isPresent() && plugged.get() == card) {
                    if (eject) {
                        // Ejecting goes through the id-based removeCard, so CARD/REMOVED is sent
                        // if the terminal is connected.
                        removeCard(client.getClientConfig().getId(), terminal.getTerminalConfig().getId(), card.getSlotId());
                    } else {
                        // Resetting removes the card and plugs the same Card into the same slot
                        // directly on the terminal, so no event is sent for either step.
                        terminal.removeCard(card.getSlotId());
                        terminal.addCard(card.getSlotId(), card.getCard());
                    }
                    // Stops at the first holder; the exception below is reached only when no
                    // terminal holds this instance.
                    return;
                }
            }
        }
        throw new ConfigurationException(String.format("No terminal holds the card %s", card.getCardHandle()));
    }

    /**
     * Pulls every card out of every terminal, without events, and saves the runtime data.
     */
    public void clearInsertedCards() throws ConfigurationException {
        // Uses removeAllCards on the runtime terminals directly and bypasses removeCard, which is
        // why no CARD/REMOVED events are sent.
        for (RuntimeClient client : connector.getClients()) {
            for (RuntimeTerminal terminal : client.getTerminals()) {
                terminal.removeAllCards();
            }
        }
        // Persists the emptied runtime data; a failing save propagates as ConfigurationException
        // after the cards are already removed in memory.
        ConfigurationManager.getInstance().save(connector.getRuntimeData());
    }

    /**
     * Pulls every card out of every terminal; connected terminals send CARD/REMOVED.
     */
    public void resetTerminals() {
        for (RuntimeClient client : connector.getClients()) {
            for (RuntimeTerminal terminal : client.getTerminals()) {
                // Loops over a copy of the occupied slot numbers, so removing cards does not alter
                // the collection being iterated.
                for (Integer slot : new ArrayList<>(terminal.getRuntimeConfig().getCardBySlot().keySet())) {
                    removeCard(client.getClientConfig().getId(), terminal.getTerminalConfig().getId(), slot);
                }
            }
        }
    }

    /**
     * Brings the terminals back to their start: no cards, every terminal connected.
     */
    public void resetContext() {
        // Cards are removed first, so CARD/REMOVED is sent only for terminals that were connected;
        // then each terminal is connected, and only those that were disconnected send
        // CT/CONNECTED.
        resetTerminals();
        for (RuntimeClient client : connector.getClients()) {
            for (RuntimeTerminal terminal : client.getTerminals()) {
                setTerminalConnected(client.getClientConfig().getId(), terminal.getTerminalConfig().getId(), true);
            }
        }
    }

    // ######### Helpers #########

    private Client getClient(String clientId) {
        // Shared guard for all configuration lookups: an empty id and an unknown id both end in an
        // exception before any terminal is touched.
        ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(clientId, "Client's id must not be null");
        return config.getClients().stream()
                .filter(c -> clientId.equals(c.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Client with id %s does not exist", clientId)));
    }

    /**
     * Looks in the runtime connector, not the configuration, and uses the same message as
     * getClient for an unknown id.
     */
    private RuntimeClient getRuntimeClient(String clientId) {
        return connector.findClientById(clientId)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Client with id %s does not exist", clientId)));
    }

    private RuntimeTerminal getRuntimeTerminal(String clientId, String terminalId) {
        return connector.findTerminalById(clientId, terminalId)
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("Terminal with id %s does not exist", terminalId)));
    }

    /**
     * Names are compared across all clients, so createTerminal never proposes a name that any
     * client already uses.
     */
    private boolean terminalExists(String name) {
        return config.getClients().stream().flatMap(c -> c.getTerminals().stream()).anyMatch(t -> name.equals(t.getName()));
    }

    /**
     * Adds one Reference per test case that uses the terminal, labelled with the prefix "Testfall
     * > " and the test case name, from all test case lists.
     */
    private List<Reference<Terminal>> findTerminalReferences(Terminal terminal) {
        final List<Reference<Terminal>> references = new ArrayList<>();
        for (TestCases testCases : config.getTestCasesList()) {
            for (TestCaseDefinition testCase : testCases.getTestCases()) {
                if (usesTerminal(testCase, terminal)) {
                    references.add(new Reference<>("Testfall > " + testCase.getName(), testCase, terminal));
                }
            }
        }
        return references;
    }

    private static boolean usesTerminal(TestCaseDefinition testCase, Terminal terminal) {
        // Initial states name terminals by id, so they are compared by id string.
        for (ClientState clientState : testCase.getInitialState().getClientStates()) {
            for (TerminalState terminalState : clientState.getTerminalStates()) {
                if (terminal.getId().equals(terminalState.getTerminalId())) {
                    return true;
                }
            }
        }
        // Steps hold terminal objects and are compared with Terminal.equals; step types other than
        // connect, insert and eject never match.
        for (TestCaseStepDefinition step : testCase.getSteps()) {
            final Terminal stepTerminal;
            if (step instanceof ConnectTerminalStepDefinition) {
                stepTerminal = ((ConnectTerminalStepDefinition) step).getTerminal();
            } else if (step instanceof InsertCardStepDefinition) {
                stepTerminal = ((InsertCardStepDefinition) step).getTerminal();
            } else if (step instanceof EjectCardStepDefinition) {
                stepTerminal = ((EjectCardStepDefinition) step).getTerminal();
            } else {
                // A null leaves the equals test below false for this step.
                stepTerminal = null;
            }
            if (terminal.equals(stepTerminal)) {
                return true;
            }
        }
        return false;
    }

    private void sendEvent(EventDefinition event, RuntimeClient client, Map<String, String> params) {
        try {
            // Both runtime failures and ControllerException are caught, so a failing event service
            // never undoes or aborts the state change that caused the event.
            eventService.sendEvent(event, Optional.of(client.getClientConfig()), params);
        } catch (RuntimeException | ControllerException e) {
            log.warn("Could not send event [{}]", event, e);
        }
    }

    private static Map<String, String> terminalParams(RuntimeTerminal terminal) {
        final Map<String, String> params = new HashMap<>();
        // The terminal's name is sent as Hostname.
        params.put("CtID", terminal.getTerminalConfig().getCtId());
        params.put("Hostname", terminal.getTerminalConfig().getName());
        return params;
    }

    /**
     * Builds the CARD event parameters from the plugged card and its configured Card; values the
     * card lacks are stored as null, and CardVersion is made null explicitly to avoid calling
     * toString on null.
     */
    private static Map<String, String> cardParams(PluggedCard plugged) {
        final Card card = plugged.getCard();
        final Map<String, String> params = new HashMap<>();
        params.put("CardHandle", plugged.getCardHandle());
        params.put("CardType", card.getCardType().external());
        params.put("CardVersion", card.getCardVersion() != null ? card.getCardVersion().toString() : null);
        params.put("ICCSN", card.getIccsn());
        params.put("CtID", plugged.getCtId());
        params.put("SlotID", Integer.toString(plugged.getSlotId()));
        // Formats the insert time as local time with its UTC offset (XXX gives, for example,
        // +01:00); a new formatter per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        params.put("InsertTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(plugged.getInsertTime()));
        params.put("CardHolderName", card.getCardHolderName());
        params.put("KVNR", card.getInsuredId());
        return params;
    }
}
