package de.prinotor.puppetry.controller;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.commons.xml.XmlBinding;
import de.prinotor.puppetry.controller.amts.EinwilligungVersion;
import de.prinotor.puppetry.controller.validation.EhcValidator;
import de.prinotor.puppetry.controller.validation.SmcbValidator;
import de.prinotor.puppetry.controller.vsdm.SchemaVersion;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.CardVersion;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.SMCKT;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.amts.AMTSSperrstatus;
import de.prinotor.puppetry.domain.config.card.amts.AmtsAntwortverhalten;
import de.prinotor.puppetry.domain.config.card.ehc.EHCStateData;
import de.prinotor.puppetry.domain.config.card.ehc.Gender;
import de.prinotor.puppetry.domain.config.card.ehc.InsuranceType;
import de.prinotor.puppetry.domain.config.card.ehc.PN;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.card.ehc.XMLData;
import de.prinotor.puppetry.domain.config.card.komle.AbstractAccount;
import de.prinotor.puppetry.domain.config.card.komle.KomLeData;
import de.prinotor.puppetry.domain.config.card.komle.POP3Account;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAccount;
import de.prinotor.puppetry.domain.config.card.komle.VZDData;
import de.prinotor.puppetry.domain.config.card.nfd.Antwortverhalten;
import de.prinotor.puppetry.domain.config.card.nfd.DPEDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;
import de.prinotor.puppetry.domain.config.card.nfd.NFDMDetail;
import de.prinotor.puppetry.domain.config.card.nfd.VerificationResult;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.config.card.qes.QesData;
import de.prinotor.puppetry.domain.config.testcase.ClientState;
import de.prinotor.puppetry.domain.config.testcase.TerminalState;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCases;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.helper.mail.InvalidUsernameException;
import de.prinotor.puppetry.domain.helper.mail.MailUserException;
import de.prinotor.puppetry.domain.helper.mail.MailUserWithContext;
import de.prinotor.puppetry.domain.resolver.CardAware;
import de.prinotor.puppetry.domain.resolver.Decoupler;
import de.prinotor.puppetry.domain.resolver.Reference;
import de.prinotor.puppetry.domain.resolver.ReferenceResolver;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.dranovia.ws.fa.amtss.amts_einwilligung_document.v1.Einwilligung;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CardService2
{
	/**
	 * Used by findSmcbByAccount for the log line and the failure report when MailUserWithContext
	 * rejects a username; the single %s receives the raw username, and the exception actually
	 * thrown is the original InvalidUsernameException.
	 */
	private static final String MAIL_USERNAME_FORMAT_MSG = "Der Benutzername '%s' entspricht nicht dem Format 'benutzername#adresse#mandantId#clientsystemId#workplaceId#userId'";
	/**
	 * Used when findSmcbsForContext returns null because no runtime client matches the parsed
	 * context; %s receives the full mail username.
	 */
	private static final String NO_CONTEXT_MSG = "Für den Aufruf %s konnte kein Kontext ermittelt werden";
	/**
	 * Used when clients were found but none of their SMC-B or HBA cards has an account with the
	 * parsed user name; %s receives the full mail username.
	 */
	private static final String NO_CARD_MSG = "Für den Aufruf mit dem Account '%s' konnte keine gesteckte Karte ermittelt werden.";

	/**
	 * generateIccsn appends a ten-digit, zero-padded counter to this prefix, so every generated
	 * ICCSN is the prefix followed by exactly ten digits. Existing ICCSNs only block a candidate
	 * when they start with this prefix.
	 */
	private static final String ICCSN_PREFIX = "8027699111";

	/**
	 * Allowlist for isDeserializableClass. After any array wrapping is removed, a class name must
	 * start with one of these prefixes to be resolved. Each entry ends with a dot, so a package
	 * such as "de.prinotorx" does not match "de.prinotor.".
	 */
	private static final String[] DESERIALIZABLE_PACKAGES = {
			"java.",
			"javax.xml.",
			"de.prinotor.",
			"de.dranovia.",
			"com.sun.org.apache.xerces.internal.jaxp.datatype."
	};

	private static final Logger LOGGER = LoggerFactory.getLogger(CardService2.class);
	/**
	 * Shared configuration whose card lists are read and changed in place; added, updated and
	 * removed cards become visible here immediately.
	 */
	private final PuppetryConfig config;
	/**
	 * Runtime view of clients and terminals, read by the slot resolvers and by the mail lookup in
	 * findSmcbsForContext.
	 */
	private final RuntimeConnector connector;
	/**
	 * Used in this class only by the slot decouplers, to take a card out of a terminal slot.
	 */
	private final MailService cardSlotService;
	/**
	 * Receives every failure report from failMailLookup, keyed by the mail service type "SMTP" or
	 * "POP3".
	 */
	private final CallLogController mailErrorNotifier;
	/**
	 * Filled once by the constructor. resolveEhcReferences concatenates the results of these
	 * resolvers in registration order.
	 */
	private final List<ReferenceResolver<EHC>> ehcResolvers = new ArrayList<>();
	private final List<ReferenceResolver<SMCB>> smcbResolvers = new ArrayList<>();

	/**
	 * The resolvers are registered here in a fixed order, so a reference list always lists
	 * terminal slot references before test case references, for EHC and SMCB alike.
	 */
	public CardService2(PuppetryConfig config, RuntimeConnector connector, MailService cardSlotService, CallLogController mailErrorNotifier)
	{
		this.config = config;
		this.connector = connector;
		this.cardSlotService = cardSlotService;
		this.mailErrorNotifier = mailErrorNotifier;

		registerEhcResolvers();
		registerEhcTestCaseResolver();
		registerSmcbResolvers();
		registerSmcbTestCaseResolver();
	}

	// Decodes Base64 and reads the Java-serialized object it contains, limited to classes of the card data packages
	private static Object deserialize(String encodedData) throws IOException, ClassNotFoundException
	{
		final byte[] decodedBytes = Base64.getDecoder().decode(encodedData);
		final ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(decodedBytes))
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// The check runs before super.resolveClass, so a class outside the list is
				// rejected before it is loaded. InvalidClassException is an IOException, which
				// lands in the fallback branches of getEHC.
				if (!isDeserializableClass(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "Class is not permitted in card data");
				}

				return super.resolveClass(desc);
			}
		};
		// Every class descriptor in the stream, including those of nested field values, goes
		// through resolveClass, so the allowlist covers the whole object graph and not just the
		// root. Only one top-level object is read.
		final Object obj = input.readObject();

		input.close();

		return obj;
	}

	/**
	 * Receives the JVM name from the stream descriptor. Example: "[[Lde.prinotor.X;" loses both
	 * brackets to become "Lde.prinotor.X;", then loses the L and the semicolon to become
	 * "de.prinotor.X", which matches a prefix. "[I" becomes "I" and is accepted as a primitive
	 * element type.
	 */
	private static boolean isDeserializableClass(String className)
	{
		String name = className;

		// Strips one bracket per array dimension, so arrays of any depth are judged by their
		// element type.
		while (name.startsWith("["))
		{
			name = name.substring(1);
		}

		if (name.length() == 1)
		{
			return true;
		}

		// Object array elements are written as "L<name>;". The wrapper has to be removed, or no
		// prefix would ever match "Lde.prinotor...;".
		if (name.startsWith("L") && name.endsWith(";"))
		{
			name = name.substring(1, name.length() - 1);
		}

		// The first matching prefix ends the search; if nothing matches, the method returns false
		// and resolveClass throws InvalidClassException.
		for (String prefix : DESERIALIZABLE_PACKAGES)
		{
			if (name.startsWith(prefix))
			{
				return true;
			}
		}

		return false;
	}

	// References from terminal slots holding the card; decoupling removes the card from its slot
	private void registerEhcResolvers()
	{
		// Scans every runtime client, terminal and slot. A card sitting in N slots produces N
		// references, each labelled "client label > terminal name".
		addEhcResolver(ehc -> {
			final List<Reference<EHC>> references = new ArrayList<>();

			for (RuntimeClient client : connector.getClients())
			{
				for (RuntimeTerminal terminal : client.getTerminals())
				{
					// getCardBySlot maps a slot number to the id of the card in it, so the match
					// is made on the card id and not on the object.
					for (Map.Entry<Integer, String> entry : terminal.getRuntimeConfig().getCardBySlot().entrySet())
					{
						if (ehc.getId().equals(entry.getValue()))
						{
							// The anonymous Decoupler captures client, terminal and the map entry,
							// so a later decouple empties exactly this slot and no other slot
							// holding the same card.
							references.add(new Reference<>(Formatter.format("{} > {}", client.getClientConfig().getLabel(), terminal.getTerminalConfig().getName()), terminal, ehc, new Decoupler()
							{
								@Override
								public void decouple(Object ref)
								{
									// The cast requires an EHC. clearEHCReferences passes the
									// card itself.
									unbind((EHC) ref);
								}

								// The argument is not used; the slot is identified entirely by the
								// captured client id, terminal id and slot key.
								public void unbind(EHC ref)
								{
									cardSlotService.removeCard(client.getClientConfig().getId(), terminal.getTerminalConfig().getId(), entry.getKey());
								}

								public Terminal getTerminal()
								{
									return terminal.getTerminalConfig();
								}

								// Returns the terminal's configuration object and not the
								// RuntimeTerminal passed as the reference target.
								@Override
								public Object getRef()
								{
									return getTerminal();
								}
							}));
						}
					}
				}
			}

			return references;
		});
	}

	// References from test cases using the card in their initial state or in a step
	private void registerEhcTestCaseResolver()
	{
		// A test case is added at most once, however many places use the card. The initial state
		// is matched by card id, while steps are matched with equals against the card object.
		addEhcResolver(ehc -> {
			final List<Reference<EHC>> references = new ArrayList<>();

			for (TestCases cases : config.getTestCasesList())
			{
				for (TestCaseDefinition definition : cases.getTestCases())
				{
					boolean used = false;

					for (ClientState clientState : definition.getInitialState().getClientStates())
					{
						for (TerminalState terminalState : clientState.getTerminalStates())
						{
							if (terminalState.getCards().contains(ehc.getId()))
							{
								used = true;
								// The break leaves only the terminal loop; the remaining client
								// states are still scanned, but they cannot change a flag that is
								// already true.
								break;
							}
						}
					}

					// Steps are checked only when the initial state did not already use the card.
					if (!used)
					{
						for (TestCaseStepDefinition stepDefinition : definition.getSteps())
						{
							// Only steps that implement CardAware can name a card; all other step
							// types are skipped.
							if (stepDefinition instanceof CardAware && ehc.equals(((CardAware) stepDefinition).getCard()))
							{
								used = true;
								break;
							}
						}
					}

					if (used)
					{
						// This reference is built without a Decoupler, unlike the slot references.
						references.add(new Reference<>("Testfall > " + definition.getName(), definition, ehc));
					}
				}
			}

			return references;
		});
	}

	/**
	 * contains compares by equals. Each register method passes its own lambda instance, so both
	 * are added; registering the same instance a second time would be skipped.
	 */
	private void addEhcResolver(ReferenceResolver<EHC> resolver)
	{
		if (!ehcResolvers.contains(resolver))
		{
			ehcResolvers.add(resolver);
		}
	}

	// References from terminal slots holding the card; decoupling removes the card from its slot
	private void registerSmcbResolvers()
	{
		// Same slot scan as the EHC resolver, matching SMCB ids in each terminal's slot map; each
		// matching slot gives one reference labelled "client label > terminal name".
		addSmcbResolver(smcb -> {
			final List<Reference<SMCB>> references = new ArrayList<>();

			for (RuntimeClient client : connector.getClients())
			{
				for (RuntimeTerminal terminal : client.getTerminals())
				{
					for (Map.Entry<Integer, String> entry : terminal.getRuntimeConfig().getCardBySlot().entrySet())
					{
						if (smcb.getId().equals(entry.getValue()))
						{
							references.add(new Reference<>(Formatter.format("{} > {}", client.getClientConfig().getLabel(), terminal.getTerminalConfig().getName()), terminal, smcb, new Decoupler()
							{
								@Override
								public void decouple(Object ref)
								{
									// The cast requires an SMCB; clearSMCBReferences passes the
									// card itself.
									unbind((SMCB) ref);
								}

								public void unbind(SMCB ref)
								{
									cardSlotService.removeCard(client.getClientConfig().getId(), terminal.getTerminalConfig().getId(), entry.getKey());
								}

								public Terminal getTerminal()
								{
									return terminal.getTerminalConfig();
								}

								@Override
								public Object getRef()
								{
									return getTerminal();
								}
							}));
						}
					}
				}
			}

			return references;
		});
	}

	// References from test cases using the card in their initial state or in a step
	private void registerSmcbTestCaseResolver()
	{
		// Same test case scan as for EHCs: the initial terminal states are matched by SMCB id,
		// then the CardAware steps by equals, with at most one reference per test case.
		addSmcbResolver(smcb -> {
			final List<Reference<SMCB>> references = new ArrayList<>();

			for (TestCases cases : config.getTestCasesList())
			{
				for (TestCaseDefinition definition : cases.getTestCases())
				{
					boolean used = false;

					for (ClientState clientState : definition.getInitialState().getClientStates())
					{
						for (TerminalState terminalState : clientState.getTerminalStates())
						{
							if (terminalState.getCards().contains(smcb.getId()))
							{
								used = true;
								break;
							}
						}
					}

					if (!used)
					{
						for (TestCaseStepDefinition stepDefinition : definition.getSteps())
						{
							if (stepDefinition instanceof CardAware && smcb.equals(((CardAware) stepDefinition).getCard()))
							{
								used = true;
								break;
							}
						}
					}

					if (used)
					{
						references.add(new Reference<>("Testfall > " + definition.getName(), definition, smcb));
					}
				}
			}

			return references;
		});
	}

	/**
	 * Duplicate registration of the same resolver instance is ignored, as in addEhcResolver.
	 */
	private void addSmcbResolver(ReferenceResolver<SMCB> resolver)
	{
		if (!smcbResolvers.contains(resolver))
		{
			smcbResolvers.add(resolver);
		}
	}

	/**
	 * Returns a new list holding the configured SMCB objects, so callers can change the list
	 * without changing config, but changes to the cards themselves reach the stored instances.
	 */
	public List<SMCB> getSMCBs()
	{
		LOGGER.debug("getSMCBs()...");

		List<SMCB> result = new ArrayList<>();

		try
		{
			result.addAll(config.getSmcbs());
		}
		finally
		{
			LOGGER.debug("getSMCBs()... Done[{}]", result);
		}

		return result;
	}

	/**
	 * Fails through the validator when the id is null or unknown. findFirst on a parallel stream
	 * still keeps encounter order, so if ids were duplicated the earliest SMCB in the list would
	 * be returned.
	 */
	public SMCB getSMCB(String smcbId)
	{
		LOGGER.debug("getSMCB({})...", smcbId);

		// Stays null when validation fails, so the exit log shows null for a failed lookup.
		SMCB result = null;
		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcbId, "SMCB's id must not be null");
			Optional<SMCB> found = config.getSmcbs().parallelStream().filter(smcb -> smcbId.equals(smcb.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(found.isPresent(), String.format("SMCB with id %s does not exist", smcbId));

			result = found.get();
		}
		finally
		{
			LOGGER.debug("getSMCB({})... Done[{}]", smcbId, result);
		}

		return result;
	}

	/**
	 * A null application means neither QES nor KOM-LE data is created.
	 */
	public SMCB createDefaultSMCB()
	{
		return createSMCB(null);
	}

	/**
	 * Builds an unsaved SMCB with a unique label, a fresh ICCSN, PIN status NO_ERROR and a
	 * certificate that runs for five years. Nothing is stored; the caller passes the result to
	 * addSMCB.
	 */
	public SMCB createSMCB(Application application)
	{
		SMCB result = new SMCB();
		result.setApplication(application);

		ensureUniqueSmcbLabel(result, "Neue SMCB");
		result.setCardHolderName("Test Praxis");
		// The number only avoids ICCSNs already in config at this moment; nothing is reserved
		// until the card is added.
		result.setIccsn(generateIccsn());

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 5);

		result.setCertExpirationDate(calendar.getTime());
		result.setInitialPinStatus(PINStatus.NO_ERROR);
		result.setCardType(CardType.SMCB);
		result.setCardVersion(CardVersion.getCardVersionForType(result.getCardType()));

		if (Application.QES.equals(application))
		{
			result.setQesData(new QesData());
		}

		// A KOM-LE card gets both mail accounts with empty stored-mail lists and an empty VZD data
		// object, so later account lookups find non-null accounts.
		if (Application.KOM_LE.equals(application))
		{
			result.setKomLeData(new KomLeData());
			result.getKomLeData().setPop3Account(new POP3Account());
			result.getKomLeData().getPop3Account().setStoredMails(new ArrayList<>());
			result.getKomLeData().setSmtpAccount(new SMTPAccount());
			result.getKomLeData().getSmtpAccount().setStoredMails(new ArrayList<>());
			result.getKomLeData().setVzdData(new VZDData());
		}

		return result;
	}

	/**
	 * Fails through getSMCB when the source is unknown. The copy's label starts from the source
	 * label, so copying "A" while "A" exists yields "A 2". The copy is unprotected and is not
	 * stored.
	 */
	public SMCB copySMCB(String sourceId) throws CloneNotSupportedException
	{
		SMCB smcb = getSMCB(sourceId);
		smcb = SMCB.copy(smcb);
		ensureUniqueSmcbLabel(smcb, smcb.getLabel());
		smcb.setProtected(false);

		return smcb;
	}

	/**
	 * Unlike addSMCB, this accepts a missing connector config and then leaves the key pair unset.
	 * The certificate expires five years from now.
	 */
	public SMCKT createSMKT()
	{
		// Builds an unsaved SMC-KT; generateIccsn also looks at the SMC-KTs of configured
		// terminals, but this new card is not attached to any of them yet.
		SMCKT result = new SMCKT();

		result.setIccsn(generateIccsn());

		if (config.getConnectorConfig() != null)
		{
			result.setSubjectKeyPair(config.getConnectorConfig().getDefaultSubjectKeyPair());
		}

		result.setCardVersion(CardVersion.getCardVersionForType(CardType.SMCKT));

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 5);
		result.setCertExpirationDate(calendar.getTime());

		return result;
	}

	/**
	 * counter is incremented before the comparison, so the first attempt is the bare base, then
	 * "base 2", "base 3" and so on. Example: if "Neue SMCB" and "Neue SMCB 2" exist, the label
	 * becomes "Neue SMCB 3".
	 */
	private void ensureUniqueSmcbLabel(SMCB smcb, String labelBase)
	{
		int counter = 0;
		String name;

		do
		{
			name = labelBase + (++counter > 1 ? " " + counter : "");
		}
		while (smcbLabelExists(name));

		smcb.setLabel(name);
	}

	/**
	 * Exact, case-sensitive comparison against the labels of all configured SMCBs; EHC labels are
	 * not considered.
	 */
	private boolean smcbLabelExists(String name)
	{
		return config.getSmcbs().stream().filter(smcb -> name.equals(smcb.getLabel())).count() > 0;
	}

	/**
	 * Requires a label and no id, rejects a label already in use, and builds the stored card with
	 * SMCB.createPersistentSMCB. Missing values get defaults that differ from createSMCB: PIN
	 * status TRANSPORT_PIN and a fixed expiration date. The new card is added to config last.
	 */
	public SMCB addSMCB(SMCB smcb) throws ConfigurationException
	{
		LOGGER.debug("addSMCB({})...", smcb);

		SMCB newSmcb = null;

		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcb, "SMBC must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcb.getLabel(), "SMBC's label must not be null");
			// The id must be null or empty; a card that already has an id cannot be added a second
			// time.
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(smcb.getId() == null || smcb.getId().isEmpty());

			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(getSMCBs().parallelStream().noneMatch(found -> smcb.getLabel().equals(found.getLabel())),
					String.format("SMCB with label %s already exists", smcb.getLabel()));

			newSmcb = SMCB.createPersistentSMCB(smcb);

			if (newSmcb.getCardType() == null)
			{
				newSmcb.setCardType(CardType.SMCB);
			}

			if (newSmcb.getCardVersion() == null)
			{
				newSmcb.setCardVersion(CardVersion.getCardVersionForType(newSmcb.getCardType()));
			}

			if (newSmcb.getCertExpirationDate() == null)
			{
				// parse declares ParseException even for this fixed literal; the catch below wraps
				// it in ConfigurationException.
				newSmcb.setCertExpirationDate(new SimpleDateFormat("dd.MM.yyyy").parse("31.12.2048"));
			}

			if (newSmcb.getInitialPinStatus() == null)
			{
				newSmcb.setInitialPinStatus(PINStatus.TRANSPORT_PIN);
			}

			// Unlike createSMKT, this code does not check the connector config for null; a null
			// config ends in a NullPointerException here.
			Connector connector = config.getConnectorConfig();

			// A key pair supplied by the caller is kept; the default only fills a missing one.
			if (newSmcb.getSubjectKeyPair() == null && connector.getDefaultSubjectKeyPair() != null)
			{
				newSmcb.setSubjectKeyPair(connector.getDefaultSubjectKeyPair());
			}

			// QES or KOM-LE data are taken over only when they belong to the selected application;
			// data for any other application is not transferred.
			newSmcb.setApplication(smcb.getApplication());

			if (Application.QES.equals(smcb.getApplication()))
			{
				newSmcb.setQesData(smcb.getQesData());
			}

			if (Application.KOM_LE.equals(smcb.getApplication()))
			{
				newSmcb.setKomLeData(smcb.getKomLeData());
			}

			// Only from this point on is the card seen by lookups, label checks and ICCSN
			// generation.
			config.addSmcb(newSmcb);
		}
		catch (ParseException e)
		{
			throw new ConfigurationException(e);
		}
		finally
		{
			LOGGER.debug("addSMCB({})... Done [{}]", smcb, newSmcb);
		}

		return newSmcb;
	}

	/**
	 * Builds a new SmcbValidator over the current config on each call; the card and config are
	 * only read.
	 */
	public ValidationResult validateSMCB(SMCB smcb)
	{
		return new SmcbValidator(config).validate(smcb);
	}

	/**
	 * Copies the editable fields onto the stored instance and returns that instance, not the
	 * argument. Protected cards are refused before the label check, and a label equal to the
	 * card's own current label passes.
	 */
	public SMCB updateSMCB(SMCB smcb) throws ConfigurationException
	{
		LOGGER.debug("updateSMCB({})...", smcb);

		SMCB originalSmcb = null;

		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcb, "SMBC must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcb.getId(), "SMCB's id not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcb.getLabel(), "SMCB's label not be null");

			Optional<SMCB> optSmcb = config.getSmcbs().parallelStream().filter(member -> smcb.getId().equals(member.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optSmcb.isPresent(), String.format("SMCB with id %s does not exist", smcb.getId()));
			originalSmcb = optSmcb.get();

			if (originalSmcb.isProtected())
			{
				throw new ConfigurationException("Changing protected card is forbidden.");
			}

			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(getSMCBs().parallelStream().filter(member -> !smcb.getId().equals(member.getId())).noneMatch(member -> smcb.getLabel().equals(member.getLabel())),
					String.format("SMCB with label %s already exists", smcb.getLabel()));

			originalSmcb.setLabel(smcb.getLabel());
			originalSmcb.setDescription(smcb.getDescription());
			originalSmcb.setIccsn(smcb.getIccsn());
			originalSmcb.setCardHolderName(smcb.getCardHolderName());
			originalSmcb.setInitialPinStatus(smcb.getInitialPinStatus());
			originalSmcb.setCertExpirationDate(smcb.getCertExpirationDate());

			// The card version is reset from the new type only when the type changes; an unchanged
			// type keeps the stored version.
			if (originalSmcb.getCardType() != smcb.getCardType())
			{
				originalSmcb.setCardVersion(CardVersion.getCardVersionForType(smcb.getCardType()));
			}

			Connector connector = config.getConnectorConfig();

			if (connector.getDefaultSubjectKeyPair() != null)
			{
				// This must be computed before setCardType below overwrites the old type. When the
				// type changes, the default key pair replaces even an existing key pair.
				boolean typeChanged = originalSmcb.getCardType() != smcb.getCardType();

				if (originalSmcb.getSubjectKeyPair() == null || typeChanged)
				{
					originalSmcb.setSubjectKeyPair(connector.getDefaultSubjectKeyPair());
				}
			}

			// Set only after both type comparisons above have used the old value.
			originalSmcb.setCardType(smcb.getCardType());
			originalSmcb.setAdmission(smcb.getAdmission());
			originalSmcb.setQesPinStatus(smcb.getQesPinStatus());

			originalSmcb.setAdministrated(smcb.isAdministrated());

			// The application is always overwritten, but only the data of the new application is
			// copied. Switching from QES to KOM_LE therefore leaves the old QesData on the card.
			originalSmcb.setApplication(smcb.getApplication());

			if (Application.QES.equals(smcb.getApplication()))
			{
				originalSmcb.setQesData(smcb.getQesData());
			}

			if (Application.KOM_LE.equals(smcb.getApplication()))
			{
				originalSmcb.setKomLeData(smcb.getKomLeData());
			}
		}
		finally
		{
			LOGGER.debug("updateSMCB({})... Done [{}]", smcb, originalSmcb);
		}

		return originalSmcb;
	}

	/**
	 * Checks in this order: label conflict with another card, existence, protection. Renaming an
	 * unknown id to a label that is taken therefore reports the conflict rather than the missing
	 * id. Keeping the card's own label passes.
	 */
	public SMCB renameSMCB(String smcbId, String name) throws ConfigurationException
	{
		LOGGER.debug("renameSMCB({}, {})...", smcbId, name);

		SMCB result = null;
		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcbId, "SMCB's id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(name, "SMCB's new label must not be null");

			Optional<SMCB> conflict = config.getSmcbs().parallelStream()
					.filter(smcb -> !smcbId.equals(smcb.getId()) && name.equals(smcb.getLabel()))
					.findFirst();

			ILLEGAL_ARGUMENT_VALIDATOR.requireFalse(conflict.isPresent(), String.format("SMCB with new label %s already exists", name));

			Optional<SMCB> optSmcb = config.getSmcbs().parallelStream().filter(smcbConfig -> smcbId.equals(smcbConfig.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optSmcb.isPresent(), String.format("SMCB with id %s does not exist", smcbId));
			result = optSmcb.get();

			if (result.isProtected())
			{
				throw new ConfigurationException("Renaming protected card is forbidden.");
			}

			result.setLabel(name);
		}
		finally
		{
			LOGGER.debug("renameSMCB({}, {})... Done [{}]", smcbId, name, result);
		}

		return result;
	}

	/**
	 * Order: existence, protection, optional decoupling, then a fresh reference count that must be
	 * zero. With clearReferences false, any reference at all blocks removal.
	 */
	public void removeSMCB(String smcbId, boolean clearReferences) throws ConfigurationException
	{
		LOGGER.debug("removeSMCB({}, {})...", smcbId, clearReferences);

		SMCB persistentSmcb = null;
		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcbId, "SMCB's id must not be null");

			Optional<SMCB> optSmcb = config.getSmcbs().parallelStream().filter(smcb -> smcbId.equals(smcb.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optSmcb.isPresent(), String.format("SMCB with id %s does not exist", smcbId));
			persistentSmcb = optSmcb.get();

			if (persistentSmcb.isProtected())
			{
				throw new ConfigurationException("Removing protected card is forbidden.");
			}

			if (clearReferences)
			{
				clearSMCBReferences(smcbId);
			}

			// References are resolved again after decoupling. clearSMCBReferences refuses
			// references without a Decoupler, so a card still used by a test case stops removal
			// either there or here.
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(getSmcbReferences(smcbId).size() == 0, String.format("Unable to remove referenced SMCB with id %s", smcbId));

			config.removeSmcb(persistentSmcb);
		}
		finally
		{
			LOGGER.debug("removeSMCB({}, {})... Done [void]", smcbId, clearReferences);
		}
	}

	/**
	 * Runs every registered resolver and concatenates the results: slot references first, then
	 * test case references.
	 */
	private List<Reference<SMCB>> resolveSmcbReferences(SMCB smcb)
	{
		final List<Reference<SMCB>> references = new ArrayList<>();

		for (ReferenceResolver<SMCB> resolver : smcbResolvers)
		{
			references.addAll(resolver.resolve(smcb));
		}

		return references;
	}

	/**
	 * Validates the id and its existence before resolving; removeSMCB relies on this list being
	 * empty.
	 */
	public List<Reference<SMCB>> getSmcbReferences(String smcbId)
	{
		LOGGER.debug("resolveSMCBReferences({})...", smcbId);

		List<Reference<SMCB>> references = new ArrayList<>();
		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcbId, "SMCB's id must not be null");
			Optional<SMCB> optSmcb = config.getSmcbs().parallelStream().filter(smcb -> smcbId.equals(smcb.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optSmcb.isPresent(), String.format("SMCB with id %s does not exist", smcbId));

			references.addAll(resolveSmcbReferences(optSmcb.get()));
		}
		finally
		{
			LOGGER.debug("resolveSMCBReferences({})... Done [{}]", smcbId, references);
		}

		return references;
	}

	/**
	 * All-or-nothing pre-check: if any reference lacks a Decoupler, the validator fails before
	 * anything is decoupled. Otherwise each reference is decoupled in order, receiving the card
	 * itself.
	 */
	private void clearSMCBReferences(String smcbId) throws ConfigurationException
	{
		LOGGER.debug("clearSMCBReferences({})...", smcbId);

		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(smcbId, "SMCB's id must not be null");
			Optional<SMCB> optSmcb = config.getSmcbs().parallelStream().filter(smcb -> smcbId.equals(smcb.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optSmcb.isPresent(), String.format("SMCB with id %s does not exist", smcbId));

			SMCB smcb = optSmcb.get();
			List<Reference<SMCB>> refs = resolveSmcbReferences(smcb);

			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(refs.parallelStream().filter(ref -> ref.getDecoupler() == null).count() == 0, String.format("SMCB with id %s has critical references!", smcbId));

			for (Reference<SMCB> reference : refs)
			{
				reference.getDecoupler().decouple(smcb);
			}
		}
		catch (ConfigurationException ex)
		{
			LOGGER.error("Unable to clear references to EHC. Reason: " + ex.getMessage(), ex);
			throw ex;
		}
		finally
		{
			LOGGER.debug("clearSMCBReferences({})... Done [void]", smcbId);
		}
	}

	/**
	 * Looks up the stored EHC and, on every call, decodes any non-empty encoded NFD, DPE, AMTS and
	 * consent strings into objects on that same stored instance. A failed decode is logged and
	 * replaced with an empty object, so the caller always receives a card.
	 */
	public EHC getEHC(String ehcId)
	{
		LOGGER.debug("getEHC({})...", ehcId);

		EHC result = null;
		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehcId, "EHC's id must not be null");
			Optional<EHC> optEhc = getEhcs().parallelStream().filter(config -> ehcId.equals(config.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optEhc.isPresent(), String.format("EHC with id %s does not exist", ehcId));

			result = optEhc.get();

			if (result.getNfdm() != null)
			{
				// A null or empty encoded string leaves whatever data object the card already
				// holds.
				if (result.getNfdm().getNfdDetails() != null && result.getNfdm().getNfdDetails().getEncodedData() != null && !"".equals(result.getNfdm().getNfdDetails().getEncodedData()))
				{
					try
					{
						result.getNfdm().getNfdDetails().setData((Notfalldaten) deserialize(result.getNfdm().getNfdDetails().getEncodedData()));
						// The id is set to a fixed value and the update time to the current time
						// after each decode, so repeated reads change the timestamp.
						result.getNfdm().getNfdDetails().getData().setId("identifier");
						result.getNfdm().getNfdDetails().getData().setLetzteAktualisierungTime(new Date());
					}
					catch (IOException | ClassNotFoundException e)
					{
						LOGGER.error("Unable to decode NFD Data. Create empty NFD-Object. Reason: " + e.getMessage(), e);
						result.getNfdm().getNfdDetails().setData(new Notfalldaten());
						result.getNfdm().getNfdDetails().getData().setId("identifier");
						result.getNfdm().getNfdDetails().getData().setLetzteAktualisierungTime(new Date());
					}
				}

				if (result.getNfdm().getDpeDetails() != null && result.getNfdm().getDpeDetails().getEncodedData() != null && !"".equals(result.getNfdm().getDpeDetails().getEncodedData()))
				{
					try
					{
						result.getNfdm().getDpeDetails().setData((DatensatzPersoenlicheErklaerung) deserialize(result.getNfdm().getDpeDetails().getEncodedData()));
						result.getNfdm().getDpeDetails().getData().setId("identifier");
						result.getNfdm().getDpeDetails().getData().setLetzteAktualisierungTime(new Date());
					}
					catch (IOException | ClassNotFoundException e)
					{
						LOGGER.error("Unable to decode DPE Data. Create empty DPE-Object. Reason: " + e.getMessage(), e);
						result.getNfdm().getDpeDetails().setData(new DatensatzPersoenlicheErklaerung());
						result.getNfdm().getDpeDetails().getData().setId("identifier");
						result.getNfdm().getDpeDetails().getData().setLetzteAktualisierungTime(new Date());
					}
				}
			}

			// After this block, a card with AMTS always has a non-null MP data object and a
			// non-null Einwilligung, whether decoding succeeded, failed or had nothing to decode.
			if (result.getAmts() != null)
			{
				if (result.getAmts().getEncodedData() != null && !"".equals(result.getAmts().getEncodedData()))
				{
					try
					{
						result.getAmts().setData((de.prinotor.puppetry.domain.config.card.amts.json.MP) deserialize(result.getAmts().getEncodedData()));
						// The same fixed OID is set after decoding, in the fallback and in
						// applyAmtsDefaults, so the MP object always carries it.
						result.getAmts().getData().setOid("1.2.276.0.76.7.7");
					}
					catch (IOException | ClassNotFoundException e)
					{
						LOGGER.error("Unable to decode AMTS Data. Create empty AMTS(MP)-Object. Reason: " + e.getMessage(), e);
						result.getAmts().setData(new de.prinotor.puppetry.domain.config.card.amts.json.MP());
						result.getAmts().getData().setOid("1.2.276.0.76.7.7");
					}
				}

				// Covers a card without any encoded AMTS string, where the block above did not
				// run.
				if(result.getAmts().getData() == null)
				{
					result.getAmts().setData(new de.prinotor.puppetry.domain.config.card.amts.json.MP());
					result.getAmts().getData().setOid("1.2.276.0.76.7.7");
				}

				if (result.getAmts().getEncodedEinwilligung() != null && !"".equals(result.getAmts().getEncodedEinwilligung()))
				{
					try
					{
						result.getAmts().setEinwilligung((Einwilligung) deserialize(result.getAmts().getEncodedEinwilligung()));
					}
					catch (IOException | ClassNotFoundException e)
					{
						LOGGER.error("Unable to decode Einwilligung Data. Create empty Einwilligung-Object. Reason: " + e.getMessage(), e);
						result.getAmts().setEinwilligung(new Einwilligung());
					}
				}

				if(result.getAmts().getEinwilligung() == null)
				{
					result.getAmts().setEinwilligung(new Einwilligung());
				}
			}
		}
		finally
		{
			LOGGER.debug("getEHC({})... Done[{}]", ehcId, result);
		}

		return result;
	}

	/**
	 * Returns a new list of the stored EHC objects; unlike getEHC, it does not decode any encoded
	 * payload.
	 */
	public List<EHC> getEHCs2()
	{
		LOGGER.debug("getEHCs()...");

		List<EHC> result = new ArrayList<>();

		try
		{
			result.addAll(getEhcs());
		}
		finally
		{
			LOGGER.debug("getEHCs()... Done[{}]", result);
		}

		return result;
	}

	/**
	 * Builds an unsaved EHC with default personal and insurance data, a unique label, a fresh
	 * ICCSN and a generated insured id, then adds NFDM or AMTS defaults for those applications.
	 * The caller stores it through addEHC.
	 */
	public EHC createEHC(Application applicationId)
	{
		// applyEhcDefaults runs first so that getData and getStatus below are non-null and the
		// schema version is already filled.
		EHC ehc = applyEhcDefaults(new EHC(applicationId));

		ensureUniqueEhcLabel(ehc, "Neue eGK");

		ehc.setIccsn(generateIccsn());
		ehc.setInitialPinStatus(PINStatus.TRANSPORT_PIN);
		ehc.setCardType(CardType.EHC);

		Calendar calendar = Calendar.getInstance();
		// Example: created on day D, the birth date is D minus 35 years, and after the later add
		// of 19 years the insurance start is D minus 16 years.
		calendar.add(Calendar.YEAR, -35);

		ehc.getData().setDateOfBirth(calendar.getTime());
		ehc.getData().setGivenName("Vorname");
		ehc.getData().setSurname("Nachname");
		ehc.getData().setGender(Gender.MAN);
		ehc.getData().setInsuredId(generateInsuredId());
		ehc.getData().setInsuranceName("eHealthExperts-Krankenkasse");
		ehc.getData().setInsuranceId("999567890");

		// insurance starts at the age of 19
		calendar.add(Calendar.YEAR, 19);

		ehc.getData().setStartOfInsurance(calendar.getTime());
		ehc.getData().setEndOfInsurance(null);
		ehc.getData().setInsuranceType(InsuranceType.MEMBER);
		ehc.getData().setZuzahlungsStatus(false);

		// The schema version is written back so that the data and the mapper agree; the four apply
		// calls run that version's mapper over the card in the same order copyEhcFields uses.
		SchemaVersion schemaVersion = determineSchema(ehc);
		ehc.getData().setSchemaVersion(schemaVersion.getVersion());
		schemaVersion.getMapper().applyAmts(ehc);
		schemaVersion.getMapper().applyNfdm(ehc);
		schemaVersion.getMapper().applyEhc(ehc);
		schemaVersion.getMapper().applyReferences(ehc);

		// The application is set again after the mapper has run, and only then are the
		// application-specific defaults added.
		ehc.setApplication(applicationId);

		if (Application.NFDM.equals(applicationId))
		{
			applyNfdmDefaults(ehc);
		}

		if (Application.EMP_AMTS.equals(applicationId))
		{
			applyAmtsDefaults(ehc);
		}

		return ehc;
	}

	/**
	 * Replaces any existing AMTS object completely. The medication XML and the consent XML both
	 * start as empty byte arrays with override off.
	 */
	private void applyAmtsDefaults(EHC ehc)
	{
		de.prinotor.puppetry.domain.config.card.amts.AMTS amts = new de.prinotor.puppetry.domain.config.card.amts.AMTS();
		amts.setAntwortverhalten(AmtsAntwortverhalten.ERFOLGSFALL);
		amts.setSperrstatus(AMTSSperrstatus.ONLINEPRUEFUNG_GUELTIG_ODER_NICHT_ERMITTELBAR);

		XMLDataset xmldata = new XMLDataset();
		// A zero-length array; copyAmtsFields treats an empty consent XML as a new Einwilligung
		// instead of unmarshalling it.
		xmldata.setRowData("".getBytes());
		xmldata.setOverride(false);
		xmldata.setVersion(de.prinotor.puppetry.controller.amts.SchemaVersion.V1_6.getVersion());

		Einwilligung einwilligung = new Einwilligung();
		einwilligung.setVersion(EinwilligungVersion.V1_0.getVersion());

		amts.setEinwilligung(einwilligung);
		amts.setXmldata(xmldata);

		XMLDataset xmlEinwilligung = new XMLDataset();
		xmlEinwilligung.setRowData("".getBytes());
		xmlEinwilligung.setOverride(false);
		xmlEinwilligung.setVersion(EinwilligungVersion.V1_0.getVersion());

		amts.setXmlEinwilligung(xmlEinwilligung);

		amts.setData(new de.prinotor.puppetry.domain.config.card.amts.json.MP());
		amts.getData().setOid("1.2.276.0.76.7.7");
		ehc.setAmts(amts);
	}

	/**
	 * Replaces any existing NFDM. The NFD part uses the SchemaVersion2 enum at V1_4 and the DPE
	 * part the SchemaVersion enum at V1_1; copyNfdmFields forces the same two versions.
	 */
	private void applyNfdmDefaults(EHC ehc)
	{
		NFDM nfdm = new NFDM();
		nfdm.setAntwortverhalten(Antwortverhalten.ERFOLGSFALL);
		nfdm.setVerificationResult(VerificationResult.VALID);

		NFDDetail nfdDetails = new NFDDetail();
		nfdDetails.setAnwendungsstatus(Boolean.TRUE);
		nfdDetails.setMrpinActive(Boolean.TRUE);
		nfdDetails.setPinStatus(PINStatus.NO_ERROR);

		XMLDataset xmlData = new XMLDataset();
		xmlData.setRowData("".getBytes());
		xmlData.setOverride(false);
		xmlData.setVersion(de.prinotor.puppetry.controller.nfd.SchemaVersion2.V1_4.getVersion());

		nfdDetails.setXmldata(xmlData);

		nfdDetails.setData(new Notfalldaten());
		nfdDetails.getData().setId("identifier");
		// Date and time are both set here, while getEHC and copyNfdmFields later refresh only the
		// time.
		nfdDetails.getData().setLetzteAktualisierungDate(new Date());
		nfdDetails.getData().setLetzteAktualisierungTime(new Date());
		nfdm.setNfdDetails(nfdDetails);

		DPEDetail dpeDetails = new DPEDetail();
		dpeDetails.setAnwendungsstatus(Boolean.TRUE);
		dpeDetails.setMrpinActive(Boolean.TRUE);
		dpeDetails.setPinStatus(PINStatus.NO_ERROR);

		XMLDataset dpeXmlData = new XMLDataset();
		dpeXmlData.setRowData("".getBytes());
		dpeXmlData.setOverride(false);
		dpeXmlData.setVersion(de.prinotor.puppetry.controller.nfd.SchemaVersion.V1_1.getVersion());

		dpeDetails.setXmldata(dpeXmlData);
		dpeDetails.setData(new DatensatzPersoenlicheErklaerung());
		dpeDetails.getData().setId("identifier");
		dpeDetails.getData().setLetzteAktualisierungDate(new Date());
		dpeDetails.getData().setLetzteAktualisierungTime(new Date());
		nfdm.setDpeDetails(dpeDetails);

		ehc.setNfdm(nfdm);
	}

	/**
	 * Fails through getEHC when the source is unknown. The copy gets a unique label starting from
	 * the source label, is unprotected and is not stored.
	 */
	public EHC copyEHC(String sourceId) throws CloneNotSupportedException
	{
		// getEHC runs first so that the copy carries the decoded NFD and AMTS objects, not just
		// their encoded strings.
		EHC ehc = getEHC(sourceId);
		ehc = EHC.copy(ehc);
		ensureUniqueEhcLabel(ehc, ehc.getLabel());
		ehc.setProtected(false);

		return ehc;
	}

	/**
	 * Same numbering scheme as ensureUniqueSmcbLabel, with "base", "base 2", "base 3", but the
	 * check only looks at EHC labels.
	 */
	private void ensureUniqueEhcLabel(EHC ehc, String nameBase)
	{
		int counter = 0;
		String name;

		do
		{
			name = nameBase + (++counter > 1 ? " " + counter : "");
		}
		while (ehcLabelExists(name));

		ehc.setLabel(name);
	}

	private boolean ehcLabelExists(String name)
	{
		return getEhcs().stream().anyMatch(config -> name.equals(config.getLabel()));
	}

	/**
	 * Unlike addSMCB, this method declares no checked exception. The stored card first gets the
	 * defaults, then copyEhcFields takes over status, data, XML, NFDM and AMTS from the input and
	 * runs the schema mappers. The new card is added to config last.
	 */
	public EHC addEHC(EHC ehc)
	{
		LOGGER.debug("addEHC({})", ehc);

		EHC newEhc = null;
		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehc, "EHC must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehc.getLabel(), "EHC's label must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(ehc.getId() == null || ehc.getId().isEmpty());

			// getEHCs2 returns a copy, so this check also writes an extra pair of log lines.
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(getEHCs2().parallelStream().noneMatch(config -> ehc.getLabel().equals(config.getLabel())),
					String.format("EHC with label %s already exists", ehc.getLabel()));

			// Defaults come first so the target has an XMLData object; copyEhcFields writes into
			// getXmlData without a null check.
			newEhc = applyEhcDefaults(EHC.createPersistentEHC(ehc));

			copyEhcFields(ehc, newEhc);

			Connector connector = config.getConnectorConfig();

			// The config must hold a connector config; an explicit key pair on the input is kept,
			// and the default only fills a missing one.
			if (newEhc.getSubjectKeyPair() == null && connector.getDefaultSubjectKeyPair() != null)
			{
				newEhc.setSubjectKeyPair(connector.getDefaultSubjectKeyPair());
			}

			config.addEhc(newEhc);
		}
		finally
		{
			LOGGER.debug("addEHC({})... Done [{}]", ehc, newEhc);
		}

		return newEhc;
	}

	// Random id of one capital letter and nine digits
	private String generateInsuredId()
	{
		// The blocked list holds the insured ids of existing EHCs that start with ICCSN_PREFIX.
		List<String> blockedInsuredIds = getEhcs().stream().filter(ehc -> ehc.getData() != null).filter(ehc -> ehc.getData().getInsuredId() != null).map(ehc -> ehc.getData().getInsuredId()).filter(insuredId -> insuredId.startsWith(ICCSN_PREFIX)).collect(Collectors.toList());

		long counter = 0;
		// At most 10,000 random attempts; if every attempt collides, the method returns null.
		while (counter < 10_000)
		{
			Random random = new Random();
			int rand = random.nextInt(1_000_000_000);
			// 65 plus nextInt(26) yields a letter from A to Z, and %09d pads the number, so 42
			// with K becomes "K000000042".
			String randomString = "" + (char) (65 + random.nextInt(26)) + String.format("%09d", rand);

			if (!blockedInsuredIds.contains(randomString))
			{
				return randomString;
			}
			counter += 1;
		}

		return null;
	}

	// First unused ICCSN with the prefix, across EHCs, SMCBs and the terminals' SMC-KTs
	public String generateIccsn()
	{
		// The three lists gather the prefixed ICCSNs of configured EHCs, SMCBs and the SMC-KTs of
		// configured terminals; runtime terminals are not consulted.
		List<String> blockedIccSns1 = getEhcs().stream().filter(ehc -> ehc.getIccsn() != null).map(EHC::getIccsn).filter(iccsn -> iccsn.startsWith(ICCSN_PREFIX)).collect(Collectors.toList());
		List<String> blockedIccSns2 = config.getSmcbs().stream().filter(smcb -> smcb.getIccsn() != null).map(SMCB::getIccsn).filter(iccsn -> iccsn.startsWith(ICCSN_PREFIX)).collect(Collectors.toList());
		List<String> blockedIccSns3 = new ArrayList<>();

		for (Client client : config.getClients())
		{
			List<String> list = client.getTerminals().stream().filter(terminal -> terminal.getSmcKT() != null && terminal.getSmcKT().getIccsn() != null).map(terminal -> terminal.getSmcKT().getIccsn()).filter(iccsn -> iccsn.startsWith(ICCSN_PREFIX)).collect(Collectors.toList());

			blockedIccSns3.addAll(list);
		}

		long counter = 0;
		// Linear scan from zero returns the first free number: if the numbers ending in 0000000000
		// and 0000000001 are taken, the one ending in 0000000002 is returned. The loop stops
		// before 9,999,999,999, so that value is never produced, and the method returns null when
		// nothing is free.
		while (counter < 9_999_999_999L)
		{
			String number = ICCSN_PREFIX + String.format("%010d", counter);

			if (!blockedIccSns1.contains(number) && !blockedIccSns2.contains(number) && !blockedIccSns3.contains(number))
			{
				return number;
			}
			counter += 1;
		}

		return null;
	}

	/**
	 * Returns the live list from config and not a copy; all EHC lookups in this class go through
	 * it.
	 */
	private List<EHC> getEhcs()
	{
		return config.getEhcs();
	}

	/**
	 * Fills only values that are null and keeps everything already set, then returns the same
	 * instance for chaining. The order matters: the version needs the type, the expiration and PN
	 * need the status, and the schema version needs the data.
	 */
	private EHC applyEhcDefaults(EHC result)
	{
		if (result.getCardType() == null)
		{
			result.setCardType(CardType.EHC);
		}

		if (result.getInitialPinStatus() == null)
		{
			result.setInitialPinStatus(PINStatus.TRANSPORT_PIN);
		}

		if (result.getCardVersion() == null)
		{
			result.setCardVersion(CardVersion.getCardVersionForType(result.getCardType()));
		}

		if (result.getStatus() == null)
		{
			result.setStatus(new EHCStateData());
		}

		if (result.getStatus().getCertExpirationDate() == null)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, 5);
			result.getStatus().setCertExpirationDate(calendar.getTime());
		}

		if (result.getStatus().getPn() == null)
		{
			result.getStatus().setPn(PN.NO_UPDATES);
		}

		if(result.getData() == null)
		{
			result.setData(new VSDMData());
		}

		if(result.getData().getSchemaVersion() == null)
		{
			// determineSchema later turns this string into a SchemaVersion through
			// fromVersionString.
			result.getData().setSchemaVersion("5.2.0");
		}

		if(result.getData().getLastUpdate() == null)
		{
			result.getData().setLastUpdate(new Date());
		}

		if(result.getXmlData() == null)
		{
			result.setXmlData(new XMLData());
		}

		return result;
	}

	public ValidationResult validateEHC(EHC ehc)
	{
		// Builds a new EhcValidator over the current config on each call; the card and config are
		// only read.
		return new EhcValidator(config).validate(ehc);
	}

	/**
	 * Protected cards are refused. The label must be unique among all other EHCs. The key pair is
	 * not touched here, unlike in updateSMCB.
	 */
	public EHC updateEHC(EHC ehc) throws ConfigurationException
	{
		LOGGER.debug("updateEHC({})...", ehc);

		EHC originalEhc = null;

		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehc, "EHC not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehc.getId(), "EHC's id not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehc.getLabel(), "EHC's label not be null");

			Optional<EHC> optEhc = getEhcs().parallelStream().filter(config -> ehc.getId().equals(config.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optEhc.isPresent(), String.format("EHC with id %s does not exist", ehc.getId()));
			originalEhc = optEhc.get();

			// As in updateSMCB, protection is checked before the label conflict, and the card's
			// own label is excluded from the conflict check.
			if (originalEhc.isProtected())
			{
				throw new ConfigurationException("Changing protected card is forbidden.");
			}

			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(getEhcs().parallelStream().filter(config -> !ehc.getId().equals(config.getId())).noneMatch(config -> ehc.getLabel().equals(config.getLabel())),
					String.format("EHC with label %s already exists", ehc.getLabel()));

			originalEhc.setLabel(ehc.getLabel());
			originalEhc.setIccsn(ehc.getIccsn());
			originalEhc.setInitialPinStatus(ehc.getInitialPinStatus());

			// An explicit card version on the input wins. Otherwise the version is reset only on a
			// type change, compared before setCardType below overwrites the old type.
			if (ehc.getCardVersion() != null)
			{
				originalEhc.setCardVersion(ehc.getCardVersion());
			}
			else if (originalEhc.getCardType() != ehc.getCardType())
			{
				originalEhc.setCardVersion(CardVersion.getCardVersionForType(ehc.getCardType()));
			}

			originalEhc.setCardType(ehc.getCardType());
			originalEhc.setDescription(ehc.getDescription());

			// Everything beyond label, ICCSN, PIN status, version, type and description is handled
			// here, including the schema mappers and the NFDM and AMTS payloads.
			copyEhcFields(ehc, originalEhc);
		}
		finally
		{
			LOGGER.debug("updateEHC({})... Done [{}]", ehc, originalEhc);
		}

		return originalEhc;
	}

	/**
	 * Copies from ehc, the input, to originalEhc, the stored card. Status and data are replaced
	 * only when the input provides them. XML overrides, NFDM and AMTS follow, and each step runs
	 * the matching mapper, parser or converter so the objects and the XML stay consistent.
	 */
	private void copyEhcFields(EHC ehc, EHC originalEhc)
	{
		if (ehc.getStatus() != null)
		{
			originalEhc.setStatus(ehc.getStatus());
		}

		if(ehc.getData() != null)
		{
			originalEhc.setData(ehc.getData());
			// The schema is taken from the input's data version, falling back to its override XML
			// and then the default, and is written onto the target's data.
			SchemaVersion schemaVersion = determineSchema(ehc);
			originalEhc.getData().setSchemaVersion(schemaVersion.getVersion());
			schemaVersion.getMapper().applyAmts(originalEhc);
			schemaVersion.getMapper().applyNfdm(originalEhc);
			schemaVersion.getMapper().applyEhc(originalEhc);
			schemaVersion.getMapper().applyReferences(originalEhc);
		}

		if(ehc.getXmlData() != null)
		{
			// The override flags are always copied, but the raw bytes only when the flag is set,
			// so switching an override off keeps the old bytes while no longer applying them.
			// schemaFromData picks the mapper from the bytes first and from the data version
			// second.
			originalEhc.getXmlData().setPdOverride(ehc.getXmlData().isPdOverride());
			if(originalEhc.getXmlData().isPdOverride())
			{
				byte[] raw = ehc.getXmlData().getPd();
				originalEhc.getXmlData().setPd(raw);
				schemaFromData(raw, originalEhc).getMapper().applyPd(originalEhc);
			}

			originalEhc.getXmlData().setVdOverride(ehc.getXmlData().isVdOverride());
			if(originalEhc.getXmlData().isVdOverride())
			{
				byte[] raw = ehc.getXmlData().getVd();
				originalEhc.getXmlData().setVd(raw);
				schemaFromData(raw, originalEhc).getMapper().applyVd(originalEhc);
			}

			originalEhc.getXmlData().setGvdOverride(ehc.getXmlData().isGvdOverride());
			if(originalEhc.getXmlData().isGvdOverride())
			{
				byte[] raw = ehc.getXmlData().getGvd();
				originalEhc.getXmlData().setGvd(raw);
				schemaFromData(raw, originalEhc).getMapper().applyGvd(originalEhc);
			}

			originalEhc.getXmlData().setPnOverride(ehc.getXmlData().isPnOverride());
			if(originalEhc.getXmlData().isPnOverride())
			{
				originalEhc.getXmlData().setPn(ehc.getXmlData().getPn());
				// The PN version is fixed to "1.0.0", and the mapper comes from the target's data
				// version and not from detecting the bytes.
				originalEhc.getXmlData().setPnVersion("1.0.0");
				SchemaVersion.fromVersionString(originalEhc.getData().getSchemaVersion()).getMapper().applyPn(originalEhc);
			}
		}

		// Fills defaults on the input itself, so the NFDM copy below has objects to read even when
		// the caller sent none.
		if (Application.NFDM.equals(ehc.getApplication()) && ehc.getNfdm() == null)
		{
			applyNfdmDefaults(ehc);
		}

		if (ehc.getNfdm() != null)
		{
			copyNfdmFields(ehc, originalEhc);
		}

		if (Application.EMP_AMTS.equals(ehc.getApplication()) && ehc.getAmts() == null)
		{
			applyAmtsDefaults(ehc);
		}

		// The scalar AMTS settings are copied first; copyAmtsFields then handles the data, the
		// consent and the two XML datasets.
		if (ehc.getAmts() != null)
		{
			originalEhc.getAmts().setAntwortverhalten(ehc.getAmts().getAntwortverhalten());
			originalEhc.getAmts().setSperrstatus(ehc.getAmts().getSperrstatus());
			originalEhc.getAmts().setMrpin(ehc.getAmts().getMrpin());
			originalEhc.getAmts().setAnwendungsstatus(ehc.getAmts().getAnwendungsstatus());
			originalEhc.getAmts().setUsage(ehc.getAmts().getUsage());
			originalEhc.getAmts().setPinStatus(ehc.getAmts().getPinStatus());
			originalEhc.getAmts().setPinStatusVertreterPin(ehc.getAmts().getPinStatusVertreterPin());

			copyAmtsFields(ehc, originalEhc);
		}
	}

	/**
	 * Handles NFD and then DPE in two halves each. When structured data is present, it is stored
	 * and the XML is regenerated from it unless override is on. When override is on, the raw XML
	 * is copied and loaded back into objects, so the override decides whether the XML or the
	 * objects are the source.
	 */
	private void copyNfdmFields(EHC ehc, EHC originalEhc)
	{
		if (ehc.getNfdm().getNfdDetails().getData() != null)
		{
			ehc.getNfdm().getNfdDetails().getData().setId("identifier");
			ehc.getNfdm().getNfdDetails().getData().setLetzteAktualisierungTime(new Date());
			originalEhc.getNfdm().getNfdDetails().setData(ehc.getNfdm().getNfdDetails().getData());

			// The input's version is forced to V1_4 before the lookup, so forVersionPrefix always
			// resolves V1_4 here.
			ehc.getNfdm().getNfdDetails().getXmldata().setVersion(de.prinotor.puppetry.controller.nfd.SchemaVersion2.V1_4.getVersion());

			de.prinotor.puppetry.controller.nfd.SchemaVersion2 nfdVersion = de.prinotor.puppetry.controller.nfd.SchemaVersion2.forVersionPrefix(ehc.getNfdm().getNfdDetails().getXmldata().getVersion());
			originalEhc.getNfdm().getNfdDetails().getXmldata().setVersion(nfdVersion.getVersion());

			// Without override, the parser writes XML from the objects; with override, the next
			// block handles the raw XML instead.
			if(!ehc.getNfdm().getNfdDetails().getXmldata().isOverride())
			{
				nfdVersion.getParser().store(originalEhc);
			}
		}

		if (ehc.getNfdm().getNfdDetails().getXmldata() != null)
		{
			XMLDataset origNfdXmldata = originalEhc.getNfdm().getNfdDetails().getXmldata();
			XMLDataset nfdXmlData = ehc.getNfdm().getNfdDetails().getXmldata();

			origNfdXmldata.setOverride(nfdXmlData.isOverride());

			if(origNfdXmldata.isOverride())
			{
				// The raw bytes and the version supplied by the input are copied first. The parser
				// is then chosen by the target's version, which is that supplied value, because
				// the input's own version is reset only afterwards.
				origNfdXmldata.setRowData(nfdXmlData.getRowData());
				origNfdXmldata.setVersion(nfdXmlData.getVersion());

				ehc.getNfdm().getNfdDetails().getXmldata().setVersion(de.prinotor.puppetry.controller.nfd.SchemaVersion2.V1_4.getVersion());

				de.prinotor.puppetry.controller.nfd.SchemaVersion2 nfdVersion = de.prinotor.puppetry.controller.nfd.SchemaVersion2.forVersionPrefix(originalEhc.getNfdm().getNfdDetails().getXmldata().getVersion());

				nfdVersion.getParser().load(originalEhc);
			}
		}

		if (ehc.getNfdm().getDpeDetails().getData() != null)
		{
			ehc.getNfdm().getDpeDetails().getData().setId("identifier");
			ehc.getNfdm().getDpeDetails().getData().setLetzteAktualisierungTime(new Date());
			originalEhc.getNfdm().getDpeDetails().setData(ehc.getNfdm().getDpeDetails().getData());

			// Same scheme as the NFD part, with the DPE version forced to V1_1 before its
			// converter is looked up.
			ehc.getNfdm().getDpeDetails().getXmldata().setVersion(de.prinotor.puppetry.controller.nfd.SchemaVersion.V1_1.getVersion());

			de.prinotor.puppetry.controller.nfd.SchemaVersion nfdVersion = de.prinotor.puppetry.controller.nfd.SchemaVersion.fromVersionString(ehc.getNfdm().getDpeDetails().getXmldata().getVersion());
			originalEhc.getNfdm().getDpeDetails().getXmldata().setVersion(nfdVersion.getVersion());

			if(!ehc.getNfdm().getDpeDetails().getXmldata().isOverride())
			{
				nfdVersion.getConverter().store(originalEhc);
			}
		}

		if (ehc.getNfdm().getDpeDetails().getXmldata() != null)
		{
			XMLDataset origDpeXmldata = originalEhc.getNfdm().getDpeDetails().getXmldata();
			XMLDataset dpeXmlData = ehc.getNfdm().getDpeDetails().getXmldata();

			origDpeXmldata.setOverride(dpeXmlData.isOverride());

			if(origDpeXmldata.isOverride())
			{
				origDpeXmldata.setRowData(dpeXmlData.getRowData());
				origDpeXmldata.setVersion(dpeXmlData.getVersion());

				de.prinotor.puppetry.controller.nfd.SchemaVersion dpeVersion = de.prinotor.puppetry.controller.nfd.SchemaVersion.fromVersionString(originalEhc.getNfdm().getDpeDetails().getXmldata().getVersion());

				// With override on, the converter loads the copied raw DPE XML into the target's
				// objects.
				dpeVersion.getConverter().load(originalEhc);
			}
		}

		NFDM nfdm = ehc.getNfdm();
		NFDM originalNfdm = originalEhc.getNfdm();

		// The answer behaviour and the verification result are copied last, after the data and XML
		// handling.
		originalNfdm.setAntwortverhalten(nfdm.getAntwortverhalten());
		originalNfdm.setVerificationResult(nfdm.getVerificationResult());

		NFDDetail nfdDetails = nfdm.getNfdDetails();
		NFDDetail originalNfdDetails = originalNfdm.getNfdDetails();

		originalNfdDetails.setAnwendungsstatus(nfdDetails.getAnwendungsstatus());
		originalNfdDetails.setMrpinActive(nfdDetails.getMrpinActive());
		originalNfdDetails.setPinStatus(nfdDetails.getPinStatus());

		copyDetailFields(nfdm.getNfdDetails(), originalNfdm.getNfdDetails());
		copyDetailFields(nfdm.getDpeDetails(), originalNfdm.getDpeDetails());
	}

	/**
	 * Works on both detail kinds through their common NFDMDetail type and copies the application
	 * status, the MR-PIN flag and the PIN status.
	 */
	private void copyDetailFields(NFDMDetail nfdDetails, NFDMDetail originalNfdDetails)
	{
		originalNfdDetails.setAnwendungsstatus(nfdDetails.getAnwendungsstatus());
		originalNfdDetails.setMrpinActive(nfdDetails.getMrpinActive());
		originalNfdDetails.setPinStatus(nfdDetails.getPinStatus());
	}

	/**
	 * Order: MP data and its regenerated XML, then the consent object and its regenerated XML,
	 * then the raw AMTS XML override, then the raw consent XML override. A later override step
	 * replaces what an earlier step generated.
	 */
	private void copyAmtsFields(EHC ehc, EHC originalEhc)
	{
		if (ehc.getAmts().getData() != null)
		{
			ehc.getAmts().getData().setOid("1.2.276.0.76.7.7");
			originalEhc.getAmts().setData(ehc.getAmts().getData());

			// Forced to V1_6 before the lookup, so fromVersionPrefix resolves V1_6 here.
			ehc.getAmts().getXmldata().setVersion(de.prinotor.puppetry.controller.amts.SchemaVersion.V1_6.getVersion());

			de.prinotor.puppetry.controller.amts.SchemaVersion amtsVersion = de.prinotor.puppetry.controller.amts.SchemaVersion.fromVersionPrefix(ehc.getAmts().getXmldata().getVersion());
			originalEhc.getAmts().getXmldata().setVersion(amtsVersion.getVersion());

			if(!ehc.getAmts().getXmldata().isOverride())
			{
				amtsVersion.getHandler().store(originalEhc);
			}
		}

		if (ehc.getAmts().getEinwilligung() != null)
		{
			originalEhc.getAmts().setEinwilligung(ehc.getAmts().getEinwilligung());

			// The consent XML is regenerated when the input has no consent XML or has one without
			// override; a missing target dataset is created. marshal returns null on a JAXB
			// failure, so the row data can become null.
			if (ehc.getAmts().getXmlEinwilligung() == null || !ehc.getAmts().getXmlEinwilligung().isOverride())
			{
				XMLDataset xmlEinwilligung = originalEhc.getAmts().getXmlEinwilligung();
				xmlEinwilligung = xmlEinwilligung == null ? new XMLDataset() : xmlEinwilligung;
				originalEhc.getAmts().setXmlEinwilligung(xmlEinwilligung);
				xmlEinwilligung.setRowData(marshal(originalEhc.getAmts().getEinwilligung(), Einwilligung.class));
				xmlEinwilligung.setVersion(EinwilligungVersion.V1_0.getVersion());
			}
		}

		if (ehc.getAmts().getXmldata() != null)
		{
			XMLDataset origAmtsXmldata = originalEhc.getAmts().getXmldata();
			XMLDataset amtsXmlData = ehc.getAmts().getXmldata();

			origAmtsXmldata.setOverride(amtsXmlData.isOverride());

			if(origAmtsXmldata.isOverride())
			{
				origAmtsXmldata.setRowData(amtsXmlData.getRowData());
				origAmtsXmldata.setVersion(amtsXmlData.getVersion());

				// The lookup reads the input's version after this reset, so the handler that loads
				// the raw XML is always the V1_6 one.
				ehc.getAmts().getXmldata().setVersion(de.prinotor.puppetry.controller.amts.SchemaVersion.V1_6.getVersion());

				de.prinotor.puppetry.controller.amts.SchemaVersion amtsVersion = de.prinotor.puppetry.controller.amts.SchemaVersion.fromVersionPrefix(ehc.getAmts().getXmldata().getVersion());

				amtsVersion.getHandler().load(originalEhc);
			}
		}

		if (ehc.getAmts().getXmlEinwilligung() != null)
		{
			originalEhc.getAmts().getXmlEinwilligung().setOverride(ehc.getAmts().getXmlEinwilligung().isOverride());

			if (ehc.getAmts().getXmlEinwilligung().isOverride())
			{
				// With override on, the input's dataset object replaces the target's. Empty bytes
				// give a new Einwilligung; otherwise the bytes are unmarshalled, and a failure
				// there leaves the consent null.
				originalEhc.getAmts().setXmlEinwilligung(ehc.getAmts().getXmlEinwilligung());

				Einwilligung einwilligung;
				if (originalEhc.getAmts().getXmlEinwilligung().getRowData().length == 0)
				{
					einwilligung = new Einwilligung();
				}
				else
				{
					einwilligung = unmarshal(originalEhc.getAmts().getXmlEinwilligung().getRowData(), Einwilligung.class);
				}

				originalEhc.getAmts().setEinwilligung(einwilligung);
				originalEhc.getAmts().getXmlEinwilligung().setVersion(EinwilligungVersion.V1_0.getVersion());
			}
		}
	}

	/**
	 * Creates a new JAXBContext for each call and writes indented ISO-8859-15 XML. It returns null
	 * after logging when JAXB fails, and never throws for that case.
	 */
	protected byte[] marshal(Object root, Class<?> clazz)
	{
		try
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-15");
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			jaxbMarshaller.marshal(root, baos);

			return baos.toByteArray();
		}
		catch (JAXBException exc)
		{
			LOGGER.error("Unable to marshall Object. Reason: " + exc.getMessage(), exc);
			return null;
		}
	}

	/**
	 * Reads the bytes as ISO-8859-15 to match marshal. The unchecked cast means a mismatch between
	 * T and clazz surfaces as a ClassCastException in the caller. Returns null after logging for
	 * null input or any parse or binding failure.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T unmarshal(byte[] data, Class<?> clazz)
	{
		if (data == null)
		{
			LOGGER.error("Unable to unmarshal null data.");
			return null;
		}

		try
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			// parser without resolution of external entities
			XMLReader xmlReader = XmlBinding.newXmlReader();

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			InputStreamReader isr = new InputStreamReader(bais, "ISO-8859-15");
			return (T) jaxbUnmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(isr)));
		}
		catch (JAXBException | UnsupportedEncodingException | ParserConfigurationException | SAXException exc)
		{
			LOGGER.error("Unable to unmarshal data. Reason: " + exc.getMessage(), exc);
			return null;
		}
	}

	/**
	 * Detection from the raw bytes comes first; when that fails, the card's data version decides,
	 * so the card must have non-null data.
	 */
	public SchemaVersion schemaFromData(byte[] raw, EHC ehc)
	{
		SchemaVersion schemaVersion = SchemaVersion.detectFromBytes(raw);
		if (schemaVersion == null)
		{
			schemaVersion = SchemaVersion.fromVersionString(ehc.getData().getSchemaVersion());
		}

		return schemaVersion;
	}

	/**
	 * Priority: the data's version string, then the PD, VD and GVD override bytes in that order,
	 * using only those whose override flag is set, then the default. Example: with an unrecognised
	 * version string and only a VD override, the VD bytes decide.
	 */
	public SchemaVersion determineSchema(EHC rawData)
	{
		SchemaVersion schemaVersion = SchemaVersion.fromVersionString(rawData.getData().getSchemaVersion());

		if (schemaVersion == null)
		{
			if(rawData.getXmlData() != null)
			{
				if(rawData.getXmlData().isPdOverride())
				{
					schemaVersion = SchemaVersion.detectFromBytes(rawData.getXmlData().getPd());
				}

				if(schemaVersion == null && rawData.getXmlData().isVdOverride())
				{
					schemaVersion = SchemaVersion.detectFromBytes(rawData.getXmlData().getVd());
				}

				if(schemaVersion == null && rawData.getXmlData().isGvdOverride())
				{
					schemaVersion = SchemaVersion.detectFromBytes(rawData.getXmlData().getGvd());
				}
			}

			if(schemaVersion == null)
			{
				schemaVersion = SchemaVersion.getDefault();
			}
		}

		return schemaVersion;
	}

	/**
	 * Same order as renameSMCB: label conflict first, then existence, then protection.
	 */
	public EHC renameEHC(String ehcId, String name) throws ConfigurationException
	{
		LOGGER.debug("renameEHC({}, {})...", ehcId, name);

		EHC result = null;
		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehcId, "EHC's id must not be null");
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(name, "EHC's new label must not be null");

			// The conflict check excludes the card being renamed, so setting its current label
			// again passes.
			Optional<EHC> conflict = getEhcs().parallelStream()
					.filter(ehc -> !ehcId.equals(ehc.getId()) && name.equals(ehc.getLabel()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireFalse(conflict.isPresent(), String.format("EHC with new label %s already exists", name));

			Optional<EHC> optEhc = getEhcs().parallelStream()
					.filter(ehcConfig -> ehcId.equals(ehcConfig.getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optEhc.isPresent(), String.format("EHC with id %s does not exist", ehcId));
			result = optEhc.get();

			if (result.isProtected())
			{
				throw new ConfigurationException("Renaming protected card is forbidden.");
			}

			result.setLabel(name);
		}
		finally
		{
			LOGGER.debug("renameEHC({}, {})... Done [{}]", ehcId, name, result);
		}

		return result;
	}

	/**
	 * Same sequence as removeSMCB: the protected check, optional decoupling, then zero remaining
	 * references are required before removal.
	 */
	public void removeEHC(String ehcId, boolean clearReferences) throws ConfigurationException
	{
		LOGGER.debug("removeEHC({})...", ehcId);

		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehcId, "EHC's id must not be null");

			Optional<EHC> optEhc = getEhcs().parallelStream()
					.filter(ehc -> ehcId.equals(ehc.getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optEhc.isPresent(), String.format("EHC with id %s does not exist", ehcId));
			EHC persistentEhc = optEhc.get();

			if (persistentEhc.isProtected())
			{
				throw new ConfigurationException("Removing protected card is forbidden.");
			}

			if (clearReferences)
			{
				clearEHCReferences(ehcId);
			}

			// References are resolved again after any decoupling; a reference left without a
			// Decoupler, such as a test case, keeps the EHC in config.
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(getEhcReferences(ehcId).size() == 0, String.format("Unable to remove referenced EHC with id %s", ehcId));
			config.removeEhc(persistentEhc);
		}
		finally
		{
			LOGGER.debug("removeEHC({})... Done [void]", ehcId);
		}
	}

	/**
	 * Runs every registered EHC resolver and concatenates the results: slot references first, then
	 * test case references.
	 */
	private List<Reference<EHC>> resolveEhcReferences(EHC ehc)
	{
		final List<Reference<EHC>> references = new ArrayList<>();

		for (ReferenceResolver<EHC> resolver : ehcResolvers)
		{
			references.addAll(resolver.resolve(ehc));
		}

		return references;
	}

	/**
	 * Validates the id and its existence; removeEHC requires this list to be empty before it
	 * removes the card.
	 */
	public List<Reference<EHC>> getEhcReferences(String ehcId)
	{
		LOGGER.debug("resolveEHCReferences({})...", ehcId);

		List<Reference<EHC>> references = new ArrayList<>();

		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehcId, "EHC's id must not be null");

			Optional<EHC> optEhc = getEhcs().parallelStream()
					.filter(config -> ehcId.equals(config.getId()))
					.findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optEhc.isPresent(), String.format("EHC with id %s does not exist", ehcId));

			references.addAll(resolveEhcReferences(optEhc.get()));
		}
		finally
		{
			LOGGER.debug("resolveEHCReferences({})... Done [{}]", ehcId, references);
		}

		return references;
	}

	/**
	 * All-or-nothing, as for SMCBs: if any reference lacks a Decoupler, nothing is decoupled;
	 * otherwise each slot is emptied in order.
	 */
	private void clearEHCReferences(String ehcId) throws ConfigurationException
	{
		LOGGER.debug("clearEHCReferences({})...", ehcId);

		try
		{
			ILLEGAL_ARGUMENT_VALIDATOR.notNull(ehcId, "EHC id must not be null");

			Optional<EHC> optEhc = getEhcs().parallelStream().filter(config -> ehcId.equals(config.getId())).findFirst();
			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(optEhc.isPresent(), String.format("EHC with id %s does not exist", ehcId));
			EHC ehc = optEhc.get();
			List<Reference<EHC>> refs = resolveEhcReferences(ehc);

			ILLEGAL_ARGUMENT_VALIDATOR.requireTrue(refs.parallelStream().noneMatch(ref -> ref.getDecoupler() == null), String.format("EHC with id %s has critical references!", ehcId));

			for (Reference<EHC> reference : refs)
			{
				reference.getDecoupler().decouple(ehc);
			}
		}
		catch (ConfigurationException ex)
		{
			LOGGER.error("Unable to clear references to EHC. Reason: " + ex.getMessage(), ex);
			throw ex;
		}
		finally
		{
			LOGGER.debug("clearEHCReferences({})... Done [void}]", ehcId);
		}
	}

	/**
	 * Matches runtime clients by mandant, client system and workplace; Optional.of requires a
	 * non-null workplace id. The lazy stream walks each terminal's cards and keeps SMC-B and HBA
	 * cards, mapped to SMCB. When no client matches, the result is null and not an empty stream.
	 */
	public Stream<SMCB> findSmcbsForContext(MailUserWithContext context)
	{
		List<RuntimeClient> clients = connector.findClientByIds(context.getMandantId(), context.getClientsystemId(), Optional.of(context.getWorkplaceId()));

		if (clients != null && !clients.isEmpty())
		{
			return clients.stream()
					.flatMap(client -> client.getTerminals().stream())
					.map(terminal -> terminal.getCards())
					.flatMap(cards -> cards.values().stream())
					.filter(card -> card.isSMCB() || card.isHBA())
					.map(card -> card.getHBAOrSMCB());
		}

		return null;
	}

	public Optional<SMCB> findBySmtpUser(String mailboxName)
	{
		// SMTP lookups compare against the card's SMTP account; on failure the report is filed
		// under "SMTP".
		return findSmcbByAccount("SMTP", mailboxName, komle -> komle.getSmtpAccount());
	}

	/**
	 * Every failure path ends in failMailLookup, which throws, so a returned Optional always holds
	 * a card. The username is parsed into its parts, the matching clients' cards are searched, and
	 * the first card whose chosen account username equals the parsed user name wins.
	 */
	private Optional<SMCB> findSmcbByAccount(String mailServiceType, String mailUsername, Function<KomLeData, AbstractAccount> accountGetLambda)
	{
		MailUserWithContext callerContext = null;
		try
		{
			callerContext = new MailUserWithContext(mailUsername);
		}
		catch (InvalidUsernameException invalidUsername)
		{
			String logMessage = String.format(MAIL_USERNAME_FORMAT_MSG, mailUsername);
			failMailLookup(mailServiceType, logMessage, invalidUsername);
		}

		// A final copy is needed for capture in the lambda below; it is non-null here because an
		// invalid username has already thrown.
		final MailUserWithContext finalMailUser = callerContext;
		Stream<SMCB> smcbs = findSmcbsForContext(finalMailUser);

		if (smcbs == null)
		{
			final String errorMsg = String.format(NO_CONTEXT_MSG, mailUsername);
			failMailLookup(mailServiceType, errorMsg, new MailUserException(errorMsg));
		}

		// Drops null entries, cards without KOM-LE data and cards without the chosen account, then
		// compares usernames with StringUtils.equals, which treats two nulls as equal. The first
		// match in stream order is returned.
		Optional<SMCB> smcb = smcbs
				.filter(Predicate.<SMCB>isEqual(null).negate())
				.filter(s -> s.getKomLeData() != null)
				.filter(s -> accountGetLambda.apply(s.getKomLeData()) != null)
				.filter(s -> StringUtils.equals(finalMailUser.getBenutzername(), accountGetLambda.apply(s.getKomLeData()).getUsername()))
				.findFirst();

		if (!smcb.isPresent())
		{
			String errorMsg = String.format(NO_CARD_MSG, mailUsername);
			failMailLookup(mailServiceType, errorMsg, new MailUserException(errorMsg));
		}

		return smcb;
	}

	// Logs the failure, reports it for the mail service type and throws the given exception
	private void failMailLookup(String mailServiceType, String logMessage, RuntimeException exceptionToThrow)
	{
		// Logged at info level; the notifier receives the same message, and the exception is
		// thrown in every case, so callers continue only on success.
		LOGGER.info(logMessage);
		mailErrorNotifier.logFailure(mailServiceType, logMessage);
		throw exceptionToThrow;
	}

	public Optional<SMCB> findByPop3User(String pop3Username)
	{
		// POP3 lookups compare against the card's POP3 account; on failure the report is filed
		// under "POP3".
		return findSmcbByAccount("POP3", pop3Username, komle -> komle.getPop3Account());
	}
}
