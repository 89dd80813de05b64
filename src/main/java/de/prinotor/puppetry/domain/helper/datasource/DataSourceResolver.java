/*
 * Resolves client, terminal and card ids against a list of TestData objects and exposes each
 * lookup as a DataSource: getRef reads an object's id and getByRef maps an id back to the object.
 * Every search scans the TestData entries in list order, and the first entry holding a match wins,
 * so duplicate ids resolve to the earliest one. Client and terminal lookups end in an exception
 * when the id is null or unknown. The card lookup instead turns every runtime failure into an
 * empty Optional.
 */
package de.prinotor.puppetry.domain.helper.datasource;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.TestData;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceResolver {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceResolver.class);
    /**
     * Kept by reference, so changes made later to the caller's list are seen by later lookups.
     */
    private final List<TestData> testData;

    public DataSourceResolver(final List<TestData> testData) {
        this.testData = testData;
    }

    public DataSource<String, Client> getClientDataSource() {
        return new DataSource<String, Client>() {
            @Override
            public Optional<String> getRef(Client client) {
                return Optional.ofNullable(client.getId());
            }

            @Override
            public Optional<Client> getByRef(String ref) {
                // getClient either returns a non-null client or throws, so this Optional is never
                // empty; an unknown ref surfaces as an exception.
                return Optional.ofNullable(getClient(ref));
            }
        };
    }

    private Client getClient( final String clientId ) {
        LOG.debug("getClient({})...", clientId);
        // Declared outside the try so the finally block can log the result, which stays null when
        // the lookup throws.
        Client client = null;
        try {
            ILLEGAL_ARGUMENT_VALIDATOR.notNull(clientId, "Client's id must not be null");

            // For each TestData this takes its first client with the id, or null, then drops the
            // nulls and keeps the first that remains. For example, with client ids [c1] and [c1,
            // c2], ref c1 resolves to the client of the first TestData.
            final Optional<Client> optional = testData.stream()
                    .map(d -> d.getClients().stream()
                            .filter(c -> clientId.equals(c.getId())).findFirst().orElse(null))
                    .filter(Objects::nonNull).findFirst();

            ILLEGAL_ARGUMENT_VALIDATOR.isTrue( optional.isPresent(), String.format("Client with id %s does not exist", clientId) );

            // Even if the validator did not throw, get() on an empty Optional throws
            // NoSuchElementException, so no null is ever returned.
            client = optional.get();

            return client;

        } finally {
            LOG.debug("getClient({})... Done[{}]", clientId, client);
        }

    }

    public DataSource<String, Terminal> getTerminalDataSource() {
        return new DataSource<String, Terminal>() {
            @Override
            public Optional<String> getRef(Terminal terminal) {
                return Optional.ofNullable(terminal.getId());
            }

            @Override
            public Optional<Terminal> getByRef(String ref) {
                // As with clients, an unknown ref makes getTerminal throw rather than produce an
                // empty Optional.
                return Optional.ofNullable(getTerminal(ref));
            }
        };
    }

    private Terminal getTerminal( final String terminalId ) {
        LOG.debug("getTerminal({})...", terminalId);

        Terminal terminal = null;

        try {
            ILLEGAL_ARGUMENT_VALIDATOR.notNull(terminalId, "Terminal's id must not be null");

            // Same two-stage search one level deeper: inside each TestData the clients are scanned
            // in order for the first terminal with the id, then the first TestData with a hit
            // wins.
            final Optional<Terminal> optional = testData.stream()
                    .map(d -> d.getClients().stream()
                            .map(c -> c.getTerminals().stream().filter(t -> terminalId.equals(t.getId())).findFirst().orElse(null))
                            .filter(Objects::nonNull)
                            .findFirst().orElse(null))
                    .filter(Objects::nonNull).findFirst();

            ILLEGAL_ARGUMENT_VALIDATOR.isTrue( optional.isPresent(), String.format("Terminal with id %s does not exist", terminalId) );

            terminal = optional.get();

            return terminal;

        } finally {
            LOG.debug("getTerminal({})... Done[{}]", terminalId, terminal);
        }
    }

    public DataSource<String, Card> getCardDataSource() {
        return new DataSource<String, Card>() {
            @Override
            public Optional<String> getRef(Card card) {
                return Optional.ofNullable(card.getId());
            }

            @Override
            public Optional<Card> getByRef(String ref) {
                // Returns the lookup's Optional directly, so an unknown id gives an empty result
                // instead of an exception.
                return getCardById( ref );
            }
        };
    }

    private Optional<Card> getCardById( final String cardId ) {
        LOG.debug("getCardById({})...", cardId);
        Optional<Card> card = null;
        try {
            ILLEGAL_ARGUMENT_VALIDATOR.notNull( cardId, "Card's id must not be null" );

            // EHC cards are searched across all TestData before any SMCB, so if an EHC and an SMCB
            // share an id, the EHC is returned.
            Optional<EHC> ehcOptional = testData.stream()
                    .map( d -> d.getEhcs().stream()
                            .filter( ehc -> cardId.equals( ehc.getId() ) ).findFirst().orElse( null ) )
                    .filter( Objects::nonNull ).findFirst();

            if (ehcOptional.isPresent()) {
                card = Optional.of(ehcOptional.get());
                return card;
            }

            Optional<SMCB> smcbOptional = testData.stream()
                    .map(d -> d.getSmcbs().stream()
                            .filter(smcb -> cardId.equals(smcb.getId())).findFirst().orElse(null))
                    .filter(Objects::nonNull).findFirst();

            if (smcbOptional.isPresent()) {
                card = Optional.of(smcbOptional.get());
                return card;
            }

            card = Optional.empty();
            return card;

        }catch (RuntimeException R ){
            LOG.debug( "getCardById({})... Done[{}]", new Object[]{cardId, card, R} );
            return Optional.empty();
        } finally {
            LOG.debug("getCardById({})... Done[{}]", cardId, card);
        }
    }
}
