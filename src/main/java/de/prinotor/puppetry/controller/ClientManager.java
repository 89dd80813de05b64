/*
 * Keeps clients and their client systems consistent across the stored configuration and the
 * runtime connector. Client changes are validated first, then written to the config, and on add or
 * remove also to the connector. When a client starts using a clientSystemId that has no client
 * system, one is created; when no client uses a clientSystemId anymore, its client system is
 * removed. synchronizeClientSystems applies the same rule to the whole client list at once.
 * Removing a client is refused while any registered reference resolver still reports references to
 * it. Protected clients and client systems reject removal and changes to their authentication
 * data.
 */
package de.prinotor.puppetry.controller;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.puppetry.controller.validation.ClientSystemValidator;
import de.prinotor.puppetry.controller.validation.ClientValidator;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.testcase.ClientState;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCases;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.resolver.ClientAware;
import de.prinotor.puppetry.domain.resolver.Reference;
import de.prinotor.puppetry.domain.resolver.ReferenceResolver;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ClientManager models all operations which affect {@link Client}(s) and
 * their {@link ClientSystem}(s).
 */
public class ClientManager {

	private static final Logger log = LoggerFactory.getLogger(ClientManager.class);

	/**
	 * Persistent model holding the client and client system lists; every lookup in this class
	 * scans these lists.
	 */
	private final PuppetryConfig config;
	/**
	 * Runtime view of the clients; add, remove, state changes and service hooks act on its
	 * RuntimeClient list.
	 */
	private final RuntimeConnector connector;

    /**
     * Resolvers queried in registration order by findClientReferences; the default test case
     * resolver is always first.
     */
    private final List<ReferenceResolver<Client>> resolvers = new ArrayList<>();

	public ClientManager(PuppetryConfig config, RuntimeConnector connector) {
		super();
		this.config = config;
		this.connector = connector;

        // Registering here puts the default resolver into the list before any caller can add its
        // own.
        registerDefaultResolvers();
	}

    /**
     * The default resolver walks every test case of every TestCases group and returns one
     * Reference per test case that uses the client. A test case counts once, even if several steps
     * or states name the client, because the search stops at the first hit.
     */
    private void registerDefaultResolvers() {

        addReferenceResolver(client -> {
            List<Reference<Client>> references = new ArrayList<>();

            final Iterator<TestCases> it = config.getTestCasesList().iterator();

            while (it.hasNext()) {
                for (final TestCaseDefinition testcase : it.next().getTestCases()) {

                    // find references in initial client state
                    boolean hit = false;
                    // Initial client states hold only a client id, so the match compares ids here,
                    // while steps below compare whole Client objects with equals.
                    for (final ClientState clientState : testcase.getInitialState().getClientStates()) {
                        if (clientState.getClientId().equals(client.getId())) {
                            hit = true;
                            break;
                        }
                    }

                    // find references in client aware steps
                    if (!hit) {
                        // Steps are searched only when the initial state did not already match,
                        // which avoids adding a second reference for the same test case.
                        for (final TestCaseStepDefinition step : testcase.getSteps()) {
                            if (step instanceof ClientAware) {
                                if (client.equals(((ClientAware) step).getClient())) {
                                    hit = true;
                                    break;
                                }
                            }
                        }
                    }

                    // add reference if any
                    if (hit) {
                        // The label shown to users is the fixed prefix followed by the test case
                        // name; the test case itself is the referencing object.
                        references.add(new Reference<>("Testfall > " + testcase.getName(), testcase, client));
                    }
                }
            }

            return references;
        });
    }

	/**
	 * Registers a new {@link ReferenceResolver}.
	 *
	 * @param resolver The new {@link ReferenceResolver}.
	 */
	public void addReferenceResolver(final ReferenceResolver<Client> resolver) {
        // The list check uses equals, so registering the same resolver instance twice has no
        // effect and its references are not reported twice.
        if (!this.resolvers.contains(resolver)) {
            this.resolvers.add(resolver);
        }
	}

	/**
	 * Returns a new default client
	 *
	 * @return New client
	 */
	public Client createDefaultClient() {

		Client client = new Client();

		// The first free name is picked by counting up. If no client label is "Mandant", the
		// result is "Mandant". If "Mandant" and "Mandant 2" are both taken, the third pass yields
		// "Mandant 3". The value is stored as the principal id, while the check is against client
		// labels.
		int cnt = 0;
		String defMandantId;
		do {
			cnt++;
			defMandantId = "Mandant" + (cnt > 1 ? " " + cnt : "");
		} while (labelExists(defMandantId));

		client.setPrincipalId(defMandantId);
		client.setClientSystemId("Client-System");

		// The counter restarts for workplaces and always carries a number. If "Arbeitsplatz 1"
		// exists, the result is "Arbeitsplatz 2". The id stays unset, which addClient requires.
		cnt = 0;
		String defWorkplaceId;
		do {
			cnt++;
			defWorkplaceId = "Arbeitsplatz " + cnt;
		} while (workplaceIdExists(defWorkplaceId));

		client.setWorkplaceId(defWorkplaceId);

		return client;
	}

	private boolean labelExists(String label) {
		// Calling equals on the candidate string means clients with a null label simply do not
		// match.
		return config.getClients().stream().filter(c -> label.equals(c.getLabel())).count() > 0;
	}

	private boolean workplaceIdExists(String workplaceId) {
		return config.getClients().stream().filter(c -> workplaceId.equals(c.getWorkplaceId())).count() > 0;
	}

	/**
	 * Returns the client identified by the given context
	 * @param context The context
	 * @return The client
	 */
	public Optional<Client> findClient(ContextType context) {

		log.trace("findClient({})...", context);

		// Starting with an empty Optional gives the finally log a value even when validation stops
		// the method early.
		Optional<Client> result = Optional.empty();

    	try {
    		ILLEGAL_ARGUMENT_VALIDATOR.notNull(context, "Context must not be null");

			// A client matches only when principal, client system and workplace ids all equal the
			// context's values. This is the same triple that addClient and updateClient keep
			// unique. findFirst on the parallel stream still returns the first match in list
			// order.
			result = config.getClients().parallelStream()
					.filter(client -> 	client.getPrincipalId().equals(context.getMandantId()) &&
										client.getClientSystemId().equals(context.getClientSystemId()) &&
										client.getWorkplaceId().equals(context.getWorkplaceId()))
					.findFirst();

    		return result;
    	}
    	finally {
    		log.trace("findClient({})... Done[{}]", context, result);
    	}
	}

	/**
	 * Returns a list of available clients
	 *
	 * @return The list of available clients
	 */
	public List<Client> getClients() {

		log.trace("getClients()...");

        List<Client> result = null;

		try {
			// Collecting into a new list means callers can change the returned list without
			// touching the config's list; the Client objects themselves are shared.
			result = config.getClients().stream().collect(Collectors.toList());
			return result;
		}
		finally {
			log.trace("getClients()... Done[{}]", result);
		}

	}

	/**
	 * Returns a list of available runtime clients
	 *
	 * @return The list of available runtime clients
	 */
	public List<RuntimeClient> getRuntimeClients() {

		log.trace("getRuntimeClients()...");

		List<RuntimeClient> result = null;

		try {
			// Copies the connector's list the same way getClients copies the config's list.
			result = this.connector.getClients().stream().collect(Collectors.toList());
			return result;
		}
		finally {
			log.trace("getRuntimeClients()... Done[{}]", result);
		}

	}

	/**
	 * Returns a list of clients which are bound to the given client-system id.
	 *
	 * @param clientSystemId The client-system id filter.
	 * @return The list of clients.
	 */
	public List<Client> getClientsByClientSystem(final String clientSystemId) {

		log.trace("getClientsByClientSystem({})...", clientSystemId);

		List<Client> result = null;

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(clientSystemId, "ClientSystemId must not be null");

			// Matching calls equals on the argument, so clients whose clientSystemId is null are
			// skipped. An empty list means no client uses that system.
			result = config.getClients().parallelStream()
					.filter(client -> clientSystemId.equals(client.getClientSystemId()))
					.collect(Collectors.toList());

			return result;
		}
		finally {
			log.trace("getClientsByClientSystem({})... Done[{}]", clientSystemId, result);
		}

	}

	/**
	 * Adds a new {@link Client} to the clients list.
	 * @param client The new client.
	 */
	public Client addClient(final Client client) {

		log.debug("addClient({})...", client);

		Client result = null;

		try {
			// All checks run before the first change to config or connector. A new client must
			// carry no id, since it is not stored yet.
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(client, "Client must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(client.getLabel(), "Client's label must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(client.getPrincipalId(), "Client's principal id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(client.getClientSystemId(), "Client's client system id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(client.getWorkplaceId(), "Client's workplace id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.check(client.getId() == null || client.getId().isEmpty());

			// Labels must be unique across all clients.
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(
					config.getClients().parallelStream()
					.filter(existingClient -> client.getLabel().equals(existingClient.getLabel()))
					.count() == 0,
					String.format("Client with label %s already exists",
							client.getLabel()));

			// The principal, client system and workplace triple must be unique, because findClient
			// maps a context to exactly one client by these three ids.
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(
					config.getClients().parallelStream()
					.filter(existingClient ->
						client.getPrincipalId().equals(existingClient.getPrincipalId()) &&
						client.getClientSystemId().equals(existingClient.getClientSystemId()) &&
						client.getWorkplaceId().equals(existingClient.getWorkplaceId()))
					.count() == 0,
					String.format("Client identified by %s/%s/%s already exists",
							client.getPrincipalId(), client.getClientSystemId(), client.getWorkplaceId()));

			// The returned value comes from createPersistentClient, while the passed client object
			// is the one stored in config and connector below.
			result = Client.createPersistentClient(client);

			// update client in configuration
			config.addClient(client);

			// update client in runtime connector
			connector.addClient(client);

			// update associated client-system if necessary
			if (!existsClientSystem(client.getClientSystemId())) {
				// The client is already in the config at this point; a new client system is
				// created only when no system carries this clientSystemId, and addClientSystem
				// enforces uniqueness again.
				ClientSystem clientSystem = ClientSystem.createPersistentClientSystem();
				clientSystem.setClientSystemId(client.getClientSystemId());
				addClientSystem(clientSystem);
			}
		}
		finally {
			log.debug("addClient({})... Done [{}]", client, result);
		}

		return result;
	}

	/**
	 * Validates the given {@link Client}
	 *
	 * @param client The {@link Client}
	 * @return The {@link ValidationResult} on success
	 */
	public ValidationResult validateClient(Client client) {
	    return new ClientValidator(config).validate(client);
	}

	/**
	 * Updates the requested {@link Client}.
	 * @param updateClient The new client data.
	 */
	public Client updateClient(final Client updateClient) {

		log.debug("updateClient({})...", updateClient);

		Client result = null;

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(updateClient, "Client must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(updateClient.getId(), "Client's id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(updateClient.getLabel(), "Client's label must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(updateClient.getPrincipalId(), "Client's principal id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(updateClient.getClientSystemId(), "Client's client system id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(updateClient.getWorkplaceId(), "Client's workplace id must not be null");

			// The client is looked up by id, and the instance found in the config is the one
			// changed in place below.
			Optional<Client> tmpResult = config.getClients().parallelStream()
					.filter(client -> updateClient.getId().equals(client.getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(tmpResult.isPresent(),
					String.format("Client with id %s does not exist", updateClient.getId()));

			result = tmpResult.get();

			// The updated client itself is excluded, so keeping the current label passes while
			// taking another client's label is rejected.
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(
					config.getClients().parallelStream()
					.filter(existingClient ->
						!updateClient.getId().equals(existingClient.getId()) &&
						updateClient.getLabel().equals(existingClient.getLabel()))
					.count() == 0,
					String.format("Client with label %s already exists",
							updateClient.getLabel()));

			// Applies the same exclusion of the updated client to the principal, client system and
			// workplace triple.
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(
					config.getClients().parallelStream()
					.filter(existingClient ->
						!updateClient.getId().equals(existingClient.getId()) &&
						updateClient.getPrincipalId().equals(existingClient.getPrincipalId()) &&
						updateClient.getClientSystemId().equals(existingClient.getClientSystemId()) &&
						updateClient.getWorkplaceId().equals(existingClient.getWorkplaceId()))
					.count() == 0,
					String.format("Client identified by %s/%s/%s already exists",
							updateClient.getPrincipalId(), updateClient.getClientSystemId(), updateClient.getWorkplaceId()));


			// The old id is saved before the setters overwrite it; it is needed to decide whether
			// the previous client system is still used.
			String oldClientSystemId = result.getClientSystemId();

			result.setLabel(updateClient.getLabel());
			result.setPrincipalId(updateClient.getPrincipalId());
			result.setClientSystemId(updateClient.getClientSystemId());
			result.setWorkplaceId(updateClient.getWorkplaceId());

			// check if client system id has changed
			if (oldClientSystemId != updateClient.getClientSystemId()) {

				// create a new one if necessary
				if (!existsClientSystem(updateClient.getClientSystemId())) {
					ClientSystem clientSystem = ClientSystem.createPersistentClientSystem();
					clientSystem.setClientSystemId(updateClient.getClientSystemId());
					addClientSystem(clientSystem);
				}

				// remove old one if necessary
                if (!isClientSystemUsed(oldClientSystemId)) {
                    // This runs after the client holds its new id, so it no longer counts as a
                    // user of the old system. Example: the sole client of "A" moves to "B"; "B" is
                    // created if missing and "A" is removed.
                    final Optional<ClientSystem> oldClientSystem = getClientSystemByName(oldClientSystemId);
                    if (oldClientSystem.isPresent()) {
                        removeClientSystem(oldClientSystem.get());
                    }
                }
			}
		}
		finally {
			log.debug("updateClient({})... Done [{}]", updateClient, result);
		}

		return result;
	}

    /**
     * Sets the truststore of the given {@link ClientSystem}.
     */
    public void changeTruststore(final ClientSystem clientSystem, final String truststoreName, final byte[] truststore) throws ConfigurationException {
        // Name and bytes are replaced together. A protected client system raises
        // ConfigurationException before anything changes.
        final AuthenticationData ad = clientSystem.getAuthenticationData();

        if (clientSystem.isProtected()) {
            throw new ConfigurationException("Changing truststore of protected client is forbidden.");
        }

        ad.setTruststoreName(truststoreName);
        ad.setTruststore(truststore);
    }

    /**
     * Removes the truststore of the given {@link ClientSystem}.
     */
    public void removeTruststore(final ClientSystem clientSystem) throws ConfigurationException {
        // Clears both the truststore name and its content; a protected client system raises
        // ConfigurationException instead.
        final AuthenticationData ad = clientSystem.getAuthenticationData();

        if (clientSystem.isProtected()) {
            throw new ConfigurationException("Removing truststore for protected client is forbidden.");
        }

        ad.setTruststoreName(null);
        ad.setTruststore(null);
    }

	/**
	 * Changes the client runtime state
	 *
	 * @param id The client id
	 * @param active The new client state
	 */
	public RuntimeClient changeClientState(
			final String id,
			final boolean active) {

		// Only the runtime client's active flag changes; the persistent Client in the config is
		// left as it is.
		log.trace("changeClientState({}, {})...", id, active);

		RuntimeClient result = null;

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(id, "Client's id must not be null");

			// Runtime clients are matched by the id of their attached client config.
			Optional<RuntimeClient> client = connector.getClients().parallelStream()
					.filter(runtimeClient -> id.equals(runtimeClient.getClientConfig().getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(client.isPresent(),
					String.format("Client with id %s does not exist", id));

			result = client.get();
			result.getRuntimeConfig().setActive(active);
			return result;
		}
		finally {
			log.trace("changeClientState({}, {})... Done [{}]", id, active, result);
		}
	}

	/**
	 * Renames an existing client.
	 * @param clientId The client's id.
	 * @param newName The client's new name.
	 */
	public Client renameClient(final String clientId, final String newName) {

		log.debug("renameClient({}, {})...", clientId, newName);

		Client result = null;

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(clientId, "Client's id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(newName, "Client's new label must not be null");

			// Checking that the label is free comes before checking that the client exists, and
			// excludes the client itself. Renaming a client to its current label therefore passes.
			final Optional<Client> existingClient = config.getClients().parallelStream()
					.filter(client -> !clientId.equals(client.getId()) && newName.equals(client.getLabel()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isFalse(existingClient.isPresent(),
					String.format("Client with new label %s already exists", newName));

			final Optional<Client> client = config.getClients().parallelStream()
					.filter(c -> clientId.equals(c.getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(client.isPresent(),
					String.format("Client with id %s does not exist", clientId));

			result = client.get();
			result.setLabel(newName);

			return result;
		}
		finally {
			log.debug("renameClient({}, {})... Done [{}]", clientId, newName, result);
		}

	}

	/**
	 * Requests the removal of the {@link Client} identified by {@code clientId}.
	 * @param clientId The client id.
	 */
	public void removeClient(String clientId) throws ConfigurationException {

		log.debug("removeClient({})...", clientId);

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(clientId, "Client's id must not be null");

			// The order below matters. The protected and reference checks come before any removal,
			// so a refused call leaves config and connector unchanged. The client system cleanup
			// runs last, once the client is out of the config and no longer counts as a user.
			final Optional<Client> client = config.getClients().parallelStream()
					.filter(c -> clientId.equals(c.getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(client.isPresent(),
					String.format("Client with id %s does not exist", clientId));

			// check if is protected
			if (client.get().isProtected()) {
			    throw new ConfigurationException("Removing protected client is forbidden.");
			}

			// check for client references
			final List<Reference<Client>> refs = findClientReferences(client.get());
			// Any reference from any resolver blocks removal; resolveClientReferences lists them
			// so callers can show what must be changed first.
			if (refs.size() > 0) {
				throw new ConfigurationException("Removing referenced client is forbitten.");
			}

			// remove client from configuration
			config.removeClient(client.get());

			// remove client from runtime connector
			connector.removeClient(client.get().getId());

			// remove associated client system if necessary
			if (!isClientSystemUsed(client.get().getClientSystemId())) {
				final Optional<ClientSystem> associatedClientSystem = getClientSystemByName(client.get().getClientSystemId());
				if (associatedClientSystem.isPresent()) {
					removeClientSystem(associatedClientSystem.get());
				}
			}
		}
		finally {
			log.debug("removeClient({})... Done [void]", clientId);
		}
	}

	/**
	 * Removes all service hooks from all RuntimeClients.
	 */
	public void clearServiceHooks() {

		log.trace("clearServiceHooks()...");

		try {
			Iterator<RuntimeClient> it = connector.getClients().iterator();
			while (it.hasNext()) {
				// A runtime client without a hook list is skipped; only the lists are emptied, the
				// RuntimeClient objects stay.
				final List<?> hooks = it.next().getRuntimeConfig().getServiceHooks();
				if (hooks != null) {
					hooks.clear();
				}
			}
		}
		finally {
			log.trace("clearServiceHooks()... Done [void]");
		}

	}

	/**
	 * Concatenates the results of all resolvers in registration order. Duplicates across resolvers
	 * are kept, and an empty result means the client may be removed.
	 */
	private List<Reference<Client>> findClientReferences(final Client client) {

        final List<Reference<Client>> result = new ArrayList<>();

        for (final ReferenceResolver<Client> resolver : resolvers) {
            result.addAll(resolver.resolve(client));
        }

        return result;
    }

    /**
	 * Resolves references to the respective {@link Client}.
	 * @param clientId The {@link Client}'s id.
	 * @return The list of references to this {@link Client}.
	 */
	public List<Reference<Client>> resolveClientReferences(final String clientId) {

		log.debug("resolveClientReferences({})...", clientId);

		final List<Reference<Client>> result = new ArrayList<>();

		try {
			// getClient rejects an empty or unknown id before any resolver runs.
			Client client = getClient(clientId);

			Iterator<Reference<Client>> it = findClientReferences(client).iterator();
			while (it.hasNext()) {
				result.add(it.next());
			}

			return result;
		}
		finally {
			log.debug("resolveClientReferences({})... Done [{}]", clientId, result);
		}
	}


	/**
	 * Returns the {@link Client} identified by {@code clientId}.
	 * @param clientId The client's id.
	 * @return The client.
	 */
	public Client getClient(final String clientId) {

		log.trace("getClient({})...", clientId);

		Client client = null;

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(clientId, "Client's id must not be null");

			// Returns the config's own instance, so changes made to it by callers affect the
			// stored client.
			final Optional<Client> oClient = config.getClients().parallelStream()
					.filter(c -> clientId.equals(c.getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(oClient.isPresent(),
					String.format("Client with id %s does not exist", clientId));

			client = oClient.get();
			return client;
		}
		finally {
			log.trace("getClient({})... Done[{}]", clientId, client);
		}

	}

	/**
	 * Looks up a client in the connector's runtime list by the id of its client config and rejects
	 * empty or unknown ids.
	 */
	public RuntimeClient getRuntimeClient(String clientId) {

		log.trace("getRuntimeClient({})...", clientId);

		RuntimeClient client = null;

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(clientId, "Client's id must not be null");

			final Optional<RuntimeClient> oClient = connector.getClients().parallelStream()
					.filter(c -> clientId.equals(c.getClientConfig().getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(oClient.isPresent(),
					String.format("Client with id %s does not exist", clientId));

			client = oClient.get();
			return client;
		}
		finally {
			log.trace("getRuntimeClient({})... Done[{}]", clientId, client);
		}
	}

	/**
	 * Synchronizes the client systems with the client list.
	 * Add missing systems respectively removes unused systems.
	 */
	public void synchronizeClientSystems() {

		// Every existing clientSystemId starts out as unused; each id seen on a client is struck
		// off, and what remains is removed at the end. Example: systems {A, B} and clients using A
		// and C. C is created, A is kept, and B is removed.
		Set<String> unusedClientSystems = config.getClientSystems().parallelStream()
				.map(clientSystem -> clientSystem.getClientSystemId())
				.collect(Collectors.toSet());

		// Iterates over a copy from getClients, so adding client systems inside the loop does not
		// disturb the iteration.
		Iterator<Client> it = getClients().iterator();
		while (it.hasNext()) {
			Client client = it.next();

			String clientSystemId = client.getClientSystemId();
			// Checking before adding avoids the uniqueness rejection in addClientSystem when
			// several clients share one system id.
			if (!getClientSystemByName(clientSystemId).isPresent()) {
				ClientSystem clientSystem = ClientSystem.createPersistentClientSystem();
				clientSystem.setClientSystemId(clientSystemId);
				addClientSystem(clientSystem);
			}

			unusedClientSystems.remove(clientSystemId);
		}

		Iterator<String> it2 = unusedClientSystems.iterator();
		while (it2.hasNext()) {
			String clientSystemId = it2.next();
			Optional<ClientSystem> clientSystem = getClientSystemByName(clientSystemId);
			if (clientSystem.isPresent()) {
				removeClientSystem(clientSystem.get());
			}
		}
	}

	/**
	 * Removes the provided {@link ClientSystem}.
	 *
	 * @param clientSystem The {@link ClientSystem} which should be removed.
	 */
	private void removeClientSystem(final ClientSystem clientSystem) {

		log.debug("removeClientSystem({})...", clientSystem);

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(clientSystem, "ClientSystem must not be null");

			config.removeClientSystem(clientSystem);
		}
		finally {
			log.debug("removeClientSystem({})... Done[void]", clientSystem);
		}
	}

	/**
	 * Updates the provided {@link ClientSystem}.
	 *
	 * @param updateClientSystem The {@link ClientSystem}.
	 * @return The {@link ClientSystem} instance in puppetry's data model.
	 */
	public ClientSystem updateClientSystem(final ClientSystem updateClientSystem) throws ConfigurationException {

		log.debug("updateClientSystem({})...", updateClientSystem);

		ClientSystem result = null;

		try {
			// The client system is looked up by its own id, so the clientSystemId, which acts as
			// its name, can itself be changed by this call.
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(updateClientSystem, "ClientSystem must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(updateClientSystem.getId(), "ClientSystem's id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(updateClientSystem.getClientSystemId(), "Client's client system id must not be null");

			result = getClientSystemById(updateClientSystem.getId());
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(result, String.format("ClientSystem with id %s does not exist", updateClientSystem.getId()));

			// For protected systems, the override flag, username and truststore name must stay
			// equal. A password counts as a change only when one is supplied, since a null
			// password means keep the current one.
			if (result.isProtected()) {
			    if (updateClientSystem.isAuthenticationDataOverride() != result.isAuthenticationDataOverride()) {
			        throw new ConfigurationException("Changing the AuthenticationDataOverride attribute of protected client system is forbidden.");
			    }
			    if (!updateClientSystem.getAuthenticationData().getUsername().equals(result.getAuthenticationData().getUsername())) {
			        throw new ConfigurationException("Changing the AuthenticationData.UserName attribute of protected client system is forbidden.");
			    }
			    if (updateClientSystem.getAuthenticationData().getPassword() != null && !updateClientSystem.getAuthenticationData().getPassword().equals(result.getAuthenticationData().getPassword())) {
			        throw new ConfigurationException("Changing the AuthenticationData.Password attribute of protected client system is forbidden.");
			    }
			    if (!updateClientSystem.getAuthenticationData().getTruststoreName().equals(result.getAuthenticationData().getTruststoreName())) {
			        throw new ConfigurationException("Changing the AuthenticationData.TruststoreName attribute of protected client system is forbidden.");
			    }
			}

			result.setClientSystemId(updateClientSystem.getClientSystemId());
			result.setAuthenticationDataOverride(updateClientSystem.isAuthenticationDataOverride());

			final AuthenticationData updateClientSystemAD = updateClientSystem.getAuthenticationData();
			// Username and truststore name are always copied, even when null. Password and
			// truststore bytes are copied only when non-null, so leaving them out keeps the stored
			// values.
			if (updateClientSystemAD != null) {
				AuthenticationData resultAD = result.getAuthenticationData();
				// A target without authentication data gets a fresh AuthenticationData object, so
				// the copy below has somewhere to write.
				if (resultAD == null) {
					resultAD = new AuthenticationData();
					result.setAuthenticationData(resultAD);
				}

				resultAD.setUsername(updateClientSystemAD.getUsername());

				if (updateClientSystemAD.getPassword() != null) {
				    // password is nullable
				    resultAD.setPassword(updateClientSystemAD.getPassword());
				}

				resultAD.setTruststoreName(updateClientSystemAD.getTruststoreName());

				if (updateClientSystemAD.getTruststore() != null) {
				    // truststore is nullable
				    resultAD.setTruststore(updateClientSystemAD.getTruststore());
				}
			}

			return result;
		}
		finally {
			log.debug("updateClientSystem({})... Done [{}]", updateClientSystem, result);
		}
	}

    /**
     * Validates the respective {@link ClientSystem}
     *
     * @param clientSystem The {@link ClientSystem}
     * @return The result of the validation process
     */
    public ValidationResult validateClientSystem(ClientSystem clientSystem) {
        // A new validator is built on each call from the current config, so it sees all changes
        // made so far.
        return new ClientSystemValidator(config).validate(clientSystem);
    }

	/**
	 * Adds the provided {@link ClientSystem}.
	 *
	 * @param clientSystem The {@link ClientSystem} to register.
	 */
	private void addClientSystem(final ClientSystem clientSystem) {

		log.debug("addClientSystem({})...", clientSystem);

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(clientSystem, "ClientSystem must not be null");

			// Both the technical id and the clientSystemId must be unique before the system is
			// added to the config; callers pass systems created through
			// createPersistentClientSystem.
			Optional<ClientSystem> existingClientSystemWithId = config.getClientSystems().parallelStream()
					.filter(cs -> clientSystem.getId().equals(cs.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isFalse(existingClientSystemWithId.isPresent(), "ClientSystem.id has to be unique");

			Optional<ClientSystem> existingClientSystemWithName = config.getClientSystems().parallelStream()
					.filter(cs -> clientSystem.getClientSystemId().equals(cs.getClientSystemId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isFalse(existingClientSystemWithName.isPresent(), "ClientSystem.clientSystemId has to be unique");

			config.addClientSystem(clientSystem);
		}
		finally {
			log.debug("addClientSystem({})... Done[void]", clientSystem);
		}
	}

	/**
	 * Checks if a {@link ClientSystem} with the name/id {@code clientSystemName}
	 * exists.
	 *
	 * @param clientSystemName The {@link ClientSystem} name
	 * @return {@code true} if this {@link ClientSystem} exist; {@code false} otherwise.
	 */
	private boolean existsClientSystem(final String clientSystemName) {

	    log.trace("existsClientSystem({})...", clientSystemName);

        boolean result = false;

        try {

            ILLEGAL_ARGUMENT_VALIDATOR.notNull(clientSystemName, "ClientSystemId must not be null");

            // Same lookup as getClientSystemByName, reduced to whether a system exists; a null
            // name is rejected first.
            result = getClientSystemByName(clientSystemName).isPresent();

            return result;
        }
        finally {
            log.trace("existsClientSystem({})... Done[{}]", clientSystemName, result);
        }
	}

    /**
     * Checks if a {@link ClientSystem} with the name/id {@code clientSystemName}
     * is used by a client.
     *
     * @param clientSystemName The {@link ClientSystem} name
     * @return {@code true} if this {@link ClientSystem} is used; {@code false} otherwise.
     */
    private boolean isClientSystemUsed(final String clientSystemName) {

        log.debug("isClientSystemUsed({})...", clientSystemName);

        boolean result = false;

        try {
            ILLEGAL_ARGUMENT_VALIDATOR.notNull(clientSystemName, "ClientSystemId must not be null");

            // True when at least one client in the config carries this clientSystemId; add,
            // update, remove and synchronize use it to decide whether a system may go.
            result = getClientsByClientSystem(clientSystemName).size() > 0;

            return result;
        }
        finally {
            log.debug("isClientSystemUsed({})... Done[{}]", clientSystemName, result);
        }
    }

    /**
     * Returns the {@link ClientSystem} associated by the given {@link Client} instance
     *
     * @param client The {@link Client} instance
     * @return The {@link ClientSystem} instance
     */
    public ClientSystem getClientSystem(final Client client) {

        log.trace("getClientSystem({})...", client);

        ClientSystem clientSystem = null;

        try {
            ILLEGAL_ARGUMENT_VALIDATOR.notNull(client, "Client must not be null");

            // Unlike the private name lookup, a missing system here is an error: an
            // IllegalArgumentException naming the clientSystemId.
            clientSystem = getClientSystemByName(client.getClientSystemId()).orElseThrow(() -> new IllegalArgumentException(String.format("ClientSystem identified by %s not found.", client.getClientSystemId())));

            return clientSystem;
        }
        finally {
            log.trace("getClientSystem({})... Done[{}]", client, clientSystem);
        }
    }

	/**
	 * Returns a respective {@link ClientSystem} with the name/id {@code clientSystemName}
	 *
	 * @param clientSystemName The {@link ClientSystem} name
	 * @return The {@link ClientSystem}
	 */
	private Optional<ClientSystem> getClientSystemByName(final String clientSystemName) {

		log.trace("getClientSystemByName({})...", clientSystemName);

		Optional<ClientSystem> result = Optional.empty();

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(clientSystemName, "ClientSystemId must not be null");

			// Matches on clientSystemId, the name, rather than on the technical id; the Optional
			// is empty when no system matches.
			result = config.getClientSystems().parallelStream()
					.filter(cs -> clientSystemName.equals(cs.getClientSystemId())).findFirst();

			return result;
		}
		finally {
			log.trace("getClientSystemByName({})... Done[{}]", clientSystemName, result);
		}
	}

	/**
	 * Returns a respective {@link ClientSystem} with the ID {@code id}
	 *
	 * @param id The {@link ClientSystem} id
	 * @return The {@link ClientSystem}
	 */
	public ClientSystem getClientSystemById(final String id) {

		log.trace("getClientSystemById({})...", id);

		ClientSystem result = null;

		try {
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(id, "ID must not be null");

			// Matches on the technical id, which stays stable while updateClientSystem changes the
			// name.
			Optional<ClientSystem> oResult = config.getClientSystems().parallelStream()
					.filter(cs -> id.equals(cs.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.isTrue(oResult.isPresent(),
					String.format("ClientSystem with id %s does not exist", id));

			result = oResult.get();
			return result;
		}
		finally {
			log.trace("getClientSystemById({})... Done[{}]", id, result);
		}
	}

	/**
	 * Returns a list of available {@link ClientSystem}s.
	 *
	 * @return The list of {@link ClientSystem}s
	 */
	public List<ClientSystem> getClientSystems() {

		log.trace("getClientSystems()...");

		// Returns a new list of the config's client system instances, so adding to or removing
		// from it does not change the config.
		List<ClientSystem> result = new ArrayList<>();

		try {
			Iterator<ClientSystem> it = config.getClientSystems().iterator();
			while (it.hasNext()) {
				result.add(it.next());
			}
			return result;
		}
		finally {
			log.trace("getClientSystems()... Done[{}]", result);
		}
	}
}
