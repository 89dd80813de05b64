package de.prinotor.puppetry.controller;

import de.prinotor.commons.validate.Validator;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a SOAP call context of principal, client system, workplace and optional terminal or card
 * against the authenticated sessions and active clients. Each failure throws ConnectorException
 * carrying the matching ConError.
 */
public class ContextValidator
{
	private static final Logger logger = LoggerFactory.getLogger(ContextValidator.class);

	private final RuntimeConnector connector;

	public ContextValidator(final PuppetryController puppetryController)
	{
		this.connector = puppetryController.getConnector();
	}

	public ContextValidator(final RuntimeConnector connector)
	{
		this.connector = connector;
	}

	/**
	 * Validates an SOAP context against connector internal states like client
	 * system context.
	 *
	 * @param principalId   The principal ID.
	 * @param clientSystemId The client system ID.
	 * @param workplaceId    The workplace ID.
	 * @param method         The called connector method.
	 */
	public void validateContext(String principalId, String clientSystemId, String workplaceId, ConMethod method)
	{
		// Both flags are false and there is no terminal or card, so this overload always ends in
		// checkKvkAccess once the session check passes.
		validateContext(principalId, clientSystemId, workplaceId, Optional.empty(), Optional.empty(), Optional.empty(),
				Optional.of(false), Optional.of(false), method);
	}

	/**
	 * Validates an SOAP context against connector internal states like client
	 * system context.
	 *
	 * @param principalId   The principal ID.
	 * @param clientSystemId The client system ID.
	 * @param workplaceId    The workplace ID.
	 * @param contextId      The context ID.
	 * @param terminalId     The terminal ID.
	 * @param cardHandle     The card handle.
	 * @param verifyOnly     true for verify only access.
	 * @param fullAccess     true for full access.
	 * @param method         The called connector method.
	 */
	@SneakyThrows
	public void validateContext(String principalId, String clientSystemId, String workplaceId, Optional<String> contextId,
			Optional<String> terminalId, Optional<String> cardHandle, Optional<Boolean> verifyOnly, Optional<Boolean> fullAccess,
			ConMethod method)
	{
		Validator.ILLEGAL_ARGUMENT_VALIDATOR.notNull(method);

		logger.debug("validateContext({},{},{},{},{},{},{},{},{})...", principalId, clientSystemId, workplaceId,
				contextId, terminalId, cardHandle, verifyOnly, fullAccess, method);
		// The card is looked up before the null checks. An unknown handle yields an empty card and
		// is rejected below with E4008.
		Optional<PluggedCard> card = findPluggedCard(cardHandle);
		try {
			// An empty verifyOnly counts as true and an empty fullAccess as false. So with no
			// terminal, no card and both flags empty, no branch matches and E4019 is thrown.
			boolean verifyOnlyAccess = verifyOnly.orElse(true);
			boolean fullCardAccess = fullAccess.orElse(false);

			if (principalId == null || clientSystemId == null || workplaceId == null) {
				throw new ConnectorException(ConError.E4021_INVALID_CONTEXT_PARAMATER);
			}

			final List<RuntimeClient> activeClients = ClientSessions.getAuthenticatedClients();
			// A null session list skips this check entirely. An empty list fails it, since the
			// count is then 0 and E4204 is thrown.
			if (activeClients != null) {
				final long clientCount = activeClients.stream()
						.filter(c -> c.getClientConfig().getPrincipalId().equals(principalId))
						.filter(c -> c.getClientConfig().getClientSystemId().equals(clientSystemId))
						.filter(c -> c.getClientConfig().getWorkplaceId().equals(workplaceId))
						.count();
				if (clientCount == 0) {
					throw new ConnectorException(ConError.E4204_CLIENTSYSTEM_IS_NOT_AUTHENTICATED);
				}
			}

			// a given card handle must belong to a plugged card
			if (cardHandle.isPresent()) {
				if (!card.isPresent()) {
					throw new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED);
				}
			}

			// pluggedCard is null when no card handle is given. Every branch that dereferences it tests
			// cardHandle.isPresent() first, and after the E4008 check a present handle guarantees
			// a card.
			PluggedCard pluggedCard = card.orElse(null);

			// Branch order matters. The first four branches cover calls without a card handle; the
			// rest dispatch on card type, and the SMC-B branch ignores verifyOnly. No branch
			// matches, and E4019 is thrown, for full access with a card handle, verify-only access
			// without one, or a card that is none of eHC, KVK, SMC-B or HBAx.
			if (!terminalId.isPresent() && !cardHandle.isPresent() && !verifyOnlyAccess && fullCardAccess) {
				checkClientAccess(principalId, clientSystemId);
			}
			else if (terminalId.isPresent() && !cardHandle.isPresent() && !verifyOnlyAccess && fullCardAccess) {
				checkTerminalAccess(principalId, clientSystemId, terminalId.get());
			}
			else if (!terminalId.isPresent() && !cardHandle.isPresent() && !verifyOnlyAccess && !fullCardAccess) {
				checkKvkAccess(principalId, clientSystemId, workplaceId);
			}
			else if (terminalId.isPresent() && !cardHandle.isPresent() && !verifyOnlyAccess && !fullCardAccess) {
				checkCardAccess(principalId, clientSystemId, workplaceId, terminalId.get());
			}
			else if (cardHandle.isPresent() && (pluggedCard.isEHC() || pluggedCard.isKVK()) && !verifyOnlyAccess && !fullCardAccess) {
				checkEhcAccess(principalId, clientSystemId, workplaceId, cardHandle.get());
			}
			else if (cardHandle.isPresent() && (pluggedCard.isEHC() || pluggedCard.isKVK()) && verifyOnlyAccess && !fullCardAccess) {
				checkSmcbCardAccess(principalId, clientSystemId, workplaceId, cardHandle.get());
			}
			else if (cardHandle.isPresent() && pluggedCard.isSMCB() && !fullCardAccess) {
				checkSmcbAdminAccess(principalId, clientSystemId, workplaceId, cardHandle.get());
			}
			else if (cardHandle.isPresent() && pluggedCard.isHBAX() && !verifyOnlyAccess && !fullCardAccess) {
				checkHbaxAccess(principalId, clientSystemId, workplaceId, cardHandle.get());
			}
			else if (cardHandle.isPresent() && pluggedCard.isHBAX() && verifyOnlyAccess && !fullCardAccess) {
				checkHbaxAdminAccess(principalId, clientSystemId, workplaceId, cardHandle.get());
			} 
			else {
				throw new ConnectorException(ConError.E4019_INVALID_ACCESS_PARAMETERS);
			}
		}
		finally {
			// Logged in finally, so the "Done" line also appears when a ConnectorException is
			// thrown.
			logger.debug("validateContext({},{},{},{},{},{},{},{},{})... Done [void]", principalId, clientSystemId,
					workplaceId, contextId, terminalId, cardHandle, verifyOnly, fullAccess, method);
		}
	}

	/**
	 * Find plugged card.
	 * 
	 * @param cardHandle Card with given handle.
	 * 
	 * @return the plugged card, or empty if none is found
	 */
	public Optional<PluggedCard> findPluggedCard(Optional<String> cardHandle)
	{
		// An empty handle and an unknown handle both give an empty result.
		if (cardHandle.isPresent()) {
			Optional<PluggedCard> card = connector.findCardByHandle(cardHandle.get());
			if (card.isPresent()) {
				return card;
			}
		}
		return Optional.empty();
	}


	/**
	 * Check if principal and client system are available.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * 
	 * @throws ConnectorException
	 */
	private void checkClientAccess(String principalId, String clientSystemId) throws ConnectorException
	{
		// The checks run from single IDs to combinations, so the first failing one decides the
		// error code. For example, an unknown principal reports E4004 even when the combination is
		// also wrong.
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
	}

	/**
	 * Check if principal and client system are available for the given terminal.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param terminalId
	 * 
	 * @throws ConnectorException
	 */
	private void checkTerminalAccess(String principalId, String clientSystemId, String terminalId)
			throws ConnectorException
	{
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkTerminalExists(terminalId);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
		checkPrincipalTerminalExists(principalId, terminalId);
		checkPrincipalClientSystemTerminalExists(principalId, clientSystemId, terminalId);
	}

	/**
	 * Check if principal, client system and workplace are available.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * 
	 * @throws ConnectorException
	 */
	private void checkKvkAccess(String principalId, String clientSystemId, String workplaceId) throws ConnectorException
	{
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkWorkplaceExists(workplaceId);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
		checkPrincipalWorkplaceExists(principalId, workplaceId);
		checkPrincipalClientSystemWorkplaceExists(principalId, clientSystemId, workplaceId);
	}

	/**
	 * Check if principal, client system and workplace are available for the given
	 * terminal.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * @param terminalId
	 * 
	 * @throws ConnectorException
	 */
	private void checkCardAccess(String principalId, String clientSystemId, String workplaceId, String terminalId)
			throws ConnectorException
	{
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkWorkplaceExists(workplaceId);
		checkTerminalExists(terminalId);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
		checkPrincipalWorkplaceExists(principalId, workplaceId);
		checkPrincipalTerminalExists(principalId, terminalId);
		checkPrincipalClientSystemWorkplaceExists(principalId, clientSystemId, workplaceId);
		checkWorkplaceTerminalExists(workplaceId, terminalId);
	}

	/**
	 * Access to an eHC or KVK on a local terminal.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * @param cardHandle
	 * 
	 * @throws ConnectorException
	 */
	private void checkEhcAccess(String principalId, String clientSystemId, String workplaceId, String cardHandle)
			throws ConnectorException
	{
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkWorkplaceExists(workplaceId);
		checkCardPlugged(cardHandle);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
		checkPrincipalWorkplaceExists(principalId, workplaceId);
		checkPrincipalClientSystemWorkplaceExists(principalId, clientSystemId, workplaceId);
		checkTerminalLocalAccess(principalId, clientSystemId, workplaceId, cardHandle, true);
	}

	/**
	 * Verify only access to an eHC or KVK on a local terminal.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * @param cardHandle
	 * 
	 * @throws ConnectorException
	 */
	private void checkSmcbCardAccess(String principalId, String clientSystemId, String workplaceId, String cardHandle)
			throws ConnectorException
	{
		// Same checks as checkEhcAccess, including the local terminal rule; this path serves
		// verify-only access to an eHC or KVK.
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkWorkplaceExists(workplaceId);
		checkCardPlugged(cardHandle);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
		checkPrincipalWorkplaceExists(principalId, workplaceId);
		checkPrincipalClientSystemWorkplaceExists(principalId, clientSystemId, workplaceId);
		checkTerminalLocalAccess(principalId, clientSystemId, workplaceId, cardHandle, true);
	}

	/**
	 * SMC-B access.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * @param cardHandle
	 * 
	 * @throws ConnectorException
	 */
	private void checkSmcbAdminAccess(String principalId, String clientSystemId, String workplaceId, String cardHandle)
			throws ConnectorException
	{
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkWorkplaceExists(workplaceId);
		checkCardPlugged(cardHandle);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
		checkPrincipalWorkplaceExists(principalId, workplaceId);
		checkPrincipalClientSystemWorkplaceExists(principalId, clientSystemId, workplaceId);
		checkTerminalLocalAccess(principalId, clientSystemId, workplaceId, cardHandle, false);
		// The administrated check runs last, so any context error takes precedence over E4013.
		checkSmcbAdministrated(cardHandle);
	}

	/**
	 * Access to HBAx.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * @param cardHandle
	 * 
	 * @throws ConnectorException
	 */
	private void checkHbaxAccess(String principalId, String clientSystemId, String workplaceId, String cardHandle)
			throws ConnectorException
	{
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkWorkplaceExists(workplaceId);
		checkCardPlugged(cardHandle);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
		checkPrincipalWorkplaceExists(principalId, workplaceId);
		checkPrincipalClientSystemWorkplaceExists(principalId, clientSystemId, workplaceId);
		checkTerminalLocalAccess(principalId, clientSystemId, workplaceId, cardHandle, false);
	}

	/**
	 * Verify only access to HBAx.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * @param cardHandle
	 * 
	 * @throws ConnectorException
	 */
	private void checkHbaxAdminAccess(String principalId, String clientSystemId, String workplaceId, String cardHandle)
			throws ConnectorException
	{
		// Identical to checkHbaxAccess, so verify-only HBAx access adds no further rule.
		checkPrincipalExists(principalId);
		checkClientSystemExists(clientSystemId);
		checkWorkplaceExists(workplaceId);
		checkCardPlugged(cardHandle);
		checkPrincipalClientSystemExists(principalId, clientSystemId);
		checkPrincipalWorkplaceExists(principalId, workplaceId);
		checkPrincipalClientSystemWorkplaceExists(principalId, clientSystemId, workplaceId);
		checkTerminalLocalAccess(principalId, clientSystemId, workplaceId, cardHandle, false);
	}

	/**
	 * Checks if the given principal ID exists within the active clients.
	 * 
	 * @param principalId
	 * 
	 * @throws ConnectorException
	 */
	private void checkPrincipalExists(String principalId) throws ConnectorException
	{
		// principalId is non-null here because validateContext rejects nulls with E4021. The match
		// is against the connector's active clients, not the authenticated sessions used in
		// validateContext.
		List<RuntimeClient> clients = connector.getActiveClients().parallelStream()
				.filter(client -> principalId.equals(client.getClientConfig().getPrincipalId())).collect(Collectors.toList());
		if (clients.isEmpty()) {
			throw new ConnectorException(ConError.E4004_INVALID_PRINCIPAL_ID);
		}
	}

	/**
	 * Checks if the given client system ID exists within the active clients.
	 * 
	 * @param clientSystemId The client system ID.
	 * 
	 * @throws ConnectorException
	 */
	private void checkClientSystemExists(String clientSystemId) throws ConnectorException
	{
		List<RuntimeClient> clients = connector.getActiveClients().parallelStream()
				.filter(client -> clientSystemId.equals(client.getClientConfig().getClientSystemId())).collect(Collectors.toList());
		if (clients.isEmpty()) {
			throw new ConnectorException(ConError.E4005_INVALID_CLIENTSYSTEM_ID);
		}
	}

	/**
	 * Checks if the given combination of principal ID and client system ID exists.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * 
	 * @throws ConnectorException
	 */
	private void checkPrincipalClientSystemExists(String principalId, String clientSystemId) throws ConnectorException
	{
		// The workplace is left empty, so any workplace of this principal and client system
		// matches.
		List<RuntimeClient> clients = connector.findClientByIds(principalId, clientSystemId, Optional.empty());
		if (clients.isEmpty()) {
			throw new ConnectorException(ConError.E4010_INVALID_PRINCIPAL_CLIENTSYSTEM);
		}
	}

	/**
	 * Checks if the given workplace ID exists.
	 * 
	 * @param workplaceId The workplace ID.
	 * 
	 * @throws ConnectorException
	 */
	private void checkWorkplaceExists(String workplaceId) throws ConnectorException
	{
		List<RuntimeClient> clients = connector.getActiveClients().parallelStream()
				.filter(client -> workplaceId.equals(client.getClientConfig().getWorkplaceId())).collect(Collectors.toList());
		if (clients.isEmpty()) {
			throw new ConnectorException(ConError.E4006_INVALID_WORKPLACE_ID);
		}
	}

	/**
	 * Checks if the given combination of principal ID and workplace ID exists.
	 * 
	 * @param principalId
	 * @param workplaceId
	 * 
	 * @throws ConnectorException
	 */
	private void checkPrincipalWorkplaceExists(String principalId, String workplaceId) throws ConnectorException
	{
		List<RuntimeClient> clients = connector.findClientByPrincipalId(principalId).parallelStream()
				.filter(client -> workplaceId.equals(client.getClientConfig().getWorkplaceId())).collect(Collectors.toList());
		if (clients.isEmpty()) {
			throw new ConnectorException(ConError.E4011_INVALID_PRINCIPAL_WORKPLACE);
		}
	}

	/**
	 * Checks if the given combination of principal ID, client system ID and
	 * workplace ID exists.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * 
	 * @throws ConnectorException
	 */
	private void checkPrincipalClientSystemWorkplaceExists(String principalId, String clientSystemId,
			String workplaceId) throws ConnectorException
	{
		List<RuntimeClient> clients = connector.findClientByIds(principalId, clientSystemId, Optional.of(workplaceId));
		if (clients.isEmpty()) {
			throw new ConnectorException(ConError.E4014_INVALID_PRINCIPAL_CLIENTSYSTEM_WORKPLACE);
		}
	}

	/**
	 * Checks if a terminal with the given ID exists.
	 * 
	 * @param terminalId
	 * 
	 * @throws ConnectorException
	 */
	private void checkTerminalExists(String terminalId) throws ConnectorException
	{
		boolean isValid = false;

		for (RuntimeClient client : connector.getActiveClients()) {
			// Passes if any active client knows a terminal with this ctId, regardless of principal
			// or workplace.
			final Optional<RuntimeTerminal> terminal = client.findTerminalByCtId(terminalId);
			if (terminal.isPresent()) {
				isValid = true;
				break;
			}
		}

		if (!isValid) {
			throw new ConnectorException(ConError.E4007_INVALID_TERMINAL_ID);
		}
	}

	/**
	 * Checks if a terminal exists for the given principal ID.
	 * 
	 * @param principalId
	 * @param terminalId
	 * 
	 * @throws ConnectorException
	 */
	private void checkPrincipalTerminalExists(String principalId, String terminalId) throws ConnectorException
	{
		boolean isValid = false;

		for (RuntimeClient client : connector.findClientByPrincipalId(principalId)) {
			final Optional<RuntimeTerminal> terminal = client.findTerminalByCtId(terminalId);
			if (terminal.isPresent()) {
				isValid = true;
				break;
			}
		}

		if (!isValid) {
			throw new ConnectorException(ConError.E4012_INVALID_PRINCIPAL_TERMINAL);
		}
	}

	/**
	 * Checks if a terminal exists for the given principal ID and client systems ID.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param terminalId
	 * 
	 * @throws ConnectorException
	 */
	private void checkPrincipalClientSystemTerminalExists(String principalId, String clientSystemId, String terminalId)
			throws ConnectorException
	{
		boolean isValid = false;

		for (RuntimeClient client : connector.findClientByIds(principalId, clientSystemId, Optional.empty())) {
			final Optional<RuntimeTerminal> terminal = client.findTerminalByCtId(terminalId);
			if (terminal.isPresent()) {
				isValid = true;
				break;
			}
		}

		if (!isValid) {
			throw new ConnectorException(ConError.E4020_INVALID_PRINCIPAL_CLIENTSYSTEM_TERMINAL);
		}
	}

	/**
	 * Checks if a terminal exists for the given workplace ID.
	 * 
	 * @param workplaceId
	 * @param terminalId
	 * 
	 * @throws ConnectorException
	 */
	private void checkWorkplaceTerminalExists(String workplaceId, String terminalId) throws ConnectorException
	{
		boolean isValid = false;

		// Only clients at this workplace are searched; the principal plays no part here.
		for (RuntimeClient client : connector.getActiveClients().parallelStream()
				.filter(c -> workplaceId.equals(c.getClientConfig().getWorkplaceId())).collect(Collectors.toList())) {
			final Optional<RuntimeTerminal> terminal = client.findTerminalByCtId(terminalId);
			if (terminal.isPresent()) {
				isValid = true;
				break;
			}
		}

		if (!isValid) {
			throw new ConnectorException(ConError.E4015_INVALID_WORKPLACE_TERMINAL);
		}
	}

	/**
	 * Checks if a card with the given handle is plugged on a terminal.
	 * 
	 * @param cardHandle
	 * 
	 * @throws ConnectorException
	 */
	private void checkCardPlugged(String cardHandle) throws ConnectorException
	{
		boolean isPlugged = false;

		for (RuntimeClient client : connector.getActiveClients()) {
			for (RuntimeTerminal terminal : client.getTerminals()) {
				// Any terminal of any active client counts here. checkTerminalLocalAccess later
				// narrows this to the caller's principal, client system and workplace.
				Optional<PluggedCard> card = terminal.findCardByHandle(cardHandle);
				if (card.isPresent()) {
					isPlugged = true;
					break;
				}
			}
			if (isPlugged)
				break;
		}

		if (!isPlugged) {
			throw new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED);
		}
	}

	/**
	 * Checks if the SMC-B with the given card handle is administrated.
	 * 
	 * @param cardHandle
	 * 
	 * @throws ConnectorException
	 */
	private void checkSmcbAdministrated(String cardHandle) throws ConnectorException
	{
		boolean isAdministrated = false;

		for (RuntimeClient client : connector.getActiveClients()) {
			for (RuntimeTerminal terminal : client.getTerminals()) {
				Optional<PluggedCard> card = terminal.findCardByHandle(cardHandle);
				// Reached only through the SMC-B branch. A match whose SMC-B is not administrated
				// does not end the search, so another terminal holding the same handle may still
				// pass.
				if (card.isPresent() && card.get().getSMCB().isAdministrated()) {
					isAdministrated = true;
					break;
				}
			}
			if (isAdministrated)
				break;
		}

		if (!isAdministrated) {
			throw new ConnectorException(ConError.E4013_SMB_NOT_ADMINISTRATED_FOR_PRINCIPAL);
		}
	}

	/**
	 * Checks if the card is plugged on a terminal of the principal and, on demand,
	 * if that terminal is local.
	 * 
	 * @param principalId
	 * @param clientSystemId
	 * @param workplaceId
	 * @param cardHandle
	 * @param isReadOnlyAccess true if the terminal holding the card has to be a
	 *                         local terminal
	 * 
	 * @throws ConnectorException
	 */
	private void checkTerminalLocalAccess(String principalId, String clientSystemId, String workplaceId,
			String cardHandle, boolean isReadOnlyAccess) throws ConnectorException
	{
		// If no terminal of this principal, client system and workplace holds the card, E4012 is
		// thrown. If one holds it but is not local, E4016 is thrown.
		boolean isValid = false;
		boolean isLocal = false;

		for (RuntimeClient client : connector.findClientByIds(principalId, clientSystemId, Optional.of(workplaceId))) {
			for (RuntimeTerminal terminal : client.getTerminals()) {
				Optional<PluggedCard> card = terminal.findCardByHandle(cardHandle);
				if (card.isPresent()) {
					isValid = true;
					// With isReadOnlyAccess true, only a local terminal passes; with false, any
					// terminal holding the card passes. So eHC and KVK access require a local
					// terminal, while SMC-B and HBAx access do not.
					if (isReadOnlyAccess) {
						if (terminal.getTerminalConfig().isLocal()) {
							isLocal = true;
						}
					}
					else {
						isLocal = true;
					}
					break;
				}
			}
			// only the first terminal holding the card counts
			if (isValid)
				break;
		}

		if (!isValid) {
			throw new ConnectorException(ConError.E4012_INVALID_PRINCIPAL_TERMINAL);
		}

		if (!isLocal) {
			throw new ConnectorException(ConError.E4016_INVALID_WORKPLACE_LOCAL_TERMINAL);
		}
	}


}
