/*
 * Builds a runtime view over the shipped configuration with one client, one terminal and one
 * insured card, then plugs the card in through a RuntimeConnector. The first test shows that a
 * plugged card is found while its terminal is connected but not after disconnecting. It also shows
 * that a second connector over the same RuntimeData finds the card in its slot again, under a new
 * handle. The second test shows that removing the terminal drops its cards from the runtime data.
 * Each test gets a fresh working directory and configuration.
 */
package de.prinotor.puppetry.domain.runtime;

import static org.assertj.core.api.Assertions.assertThat;

import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.EHC;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cards plugged into the terminals of the shipped configuration, as the runtime connector sees
 * them.
 */
class RuntimeConnectorTest {

    /**
     * A new directory per test, so configuration written by one test never reaches the next.
     */
    @TempDir
    Path work;

    private PuppetryConfig config;
    private RuntimeData data;
    private Client client;
    private Terminal terminal;
    private EHC ehc;

    @BeforeEach
    void loadShippedConfiguration() throws Exception {
        // Points the shipped configuration at the fresh directory before ConfigurationManager
        // loads the config and the runtime data from it.
        ShippedConfiguration.use(work);

        config = ConfigurationManager.getInstance().loadPuppetryConfig();
        data = ConfigurationManager.getInstance().load(RuntimeData.class, "1");

        terminal = Terminal.createPersistentTerminal(new Terminal());
        terminal.setCtId("CT-1");
        terminal.setName("Kartenterminal 1");
        client = Client.createPersistentClient(new Client());
        client.setLabel("Mandant");
        client.setPrincipalId("Mandant");
        client.setClientSystemId("Client-System");
        client.setWorkplaceId("Arbeitsplatz 1");
        client.addTerminal(terminal);
        config.addClient(client);
        ehc = EHC.createPersistentEHC();
        ehc.setIccsn("80276000000000000001");
        ehc.setCardType(CardType.EHC);
        config.addEhc(ehc);
    }

    @AfterEach
    void removeLicence() throws Exception {
        // Undoes use, so the next test can point the configuration at its own directory.
        ShippedConfiguration.forget();
    }

    @Test
    void pluggedCardIsFoundWhileItsTerminalIsConnectedAndComesBackFromTheRuntimeData() {
        RuntimeConnector connector = new RuntimeConnector(config, data);
        RuntimeTerminal runtimeTerminal = connector.findTerminalById(client.getId(), terminal.getId()).get();
        // Connected first, because the lookup by handle below returns nothing once this flag is
        // false again.
        runtimeTerminal.getRuntimeConfig().setConnected(true);

        // Plugs the card into slot 1; addCard returns an Optional, which is present here.
        PluggedCard plugged = runtimeTerminal.addCard(1, ehc).get();

        assertThat(connector.findCardByHandle(plugged.getCardHandle())).containsSame(plugged);
        // The search filters by client, client system, workplace, terminal id and card type. The
        // one empty Optional leaves that criterion open.
        assertThat(connector.findCards("Mandant", "Client-System", Optional.of("Arbeitsplatz 1"), Optional.of("CT-1"),
                Optional.empty(), Collections.singletonList(CardType.EHC))).containsExactly(plugged);
        assertThat(plugged.isEHC()).isTrue();

        runtimeTerminal.getRuntimeConfig().setConnected(false);
        assertThat(connector.findCardByHandle(plugged.getCardHandle())).isEmpty();

        // A new connector over the same config and data rebuilds the terminal. The same EHC object
        // sits in slot 1 again, but its handle differs, so a handle does not carry over to a new
        // connector.
        RuntimeTerminal restored = new RuntimeConnector(config, data).findTerminalById(client.getId(), terminal.getId()).get();
        assertThat(restored.getCardBySlot(1)).hasValueSatisfying(card -> {
            assertThat(card.getCard()).isSameAs(ehc);
            assertThat(card.getCardHandle()).isNotEqualTo(plugged.getCardHandle());
        });
    }

    @Test
    void removedTerminalTakesItsCardsAlong() {
        RuntimeConnector connector = new RuntimeConnector(config, data);
        RuntimeClient runtimeClient = connector.findClientById(client.getId()).get();
        runtimeClient.getTerminals().get(0).addCard(2, ehc);

        // removeTerminal reports true, and the runtime data entry for that terminal has no cards
        // left. getOrAdd lets this check run even if removal dropped the entries altogether.
        assertThat(runtimeClient.removeTerminal(terminal)).isTrue();

        assertThat(data.getOrAddClientById(client.getId()).getOrAddTerminalById(terminal.getId()).getCardBySlot()).isEmpty();
    }


}
