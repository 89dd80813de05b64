package de.prinotor.puppetry.connector;

import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.connector.amts.AmtsWebService;
import de.prinotor.puppetry.connector.dpe.DpeService;
import de.prinotor.puppetry.connector.dpe.NFDServiceImpl;
import de.prinotor.puppetry.connector.soap.CallContextSoapHandler;
import de.prinotor.puppetry.connector.soap.SchemaValidationHandler;
import de.prinotor.puppetry.connector.tbauth.SecurityHeaderHandler;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;

/**
 * The insured card's SOAP services of the connector, on a free port of 127.0.0.1, published with
 * the handler chain ConnectorServer gives every endpoint (schema validation, call context,
 * security header), over the controller of a copy of the shipped configuration.
 */
final class RunningConnector {

	private final Path work;
	private final int port;
	private final PuppetryController controller;
	private final List<Endpoint> endpoints = new ArrayList<>();

	private RunningConnector(Path work, int port, PuppetryController controller) {
		this.work = work;
		this.port = port;
		this.controller = controller;
	}

	static RunningConnector start() throws Exception {
		Path work = Files.createTempDirectory("kops");
		ShippedConfiguration.use(work);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		PuppetryInfo info = new PuppetryInfo("test", LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT));
		// no restart of the services here
		PuppetryController controller = new PuppetryController(info, () -> { });
		RunningConnector connector = new RunningConnector(work, port, controller);
		connector.publish("vsdservice", new VsdServiceEndpoint(controller), "/conn/vsds/VSDService_SOAP.xsd");
		connector.publish("kvkservice", new KvkServiceEndpoint(controller), "/conn/vsds/KvkService_SOAP.xsd");
		connector.publish("nfdmservice", new NFDServiceImpl(controller), "/conn/nfds/NFDService_SOAP.xsd");
		connector.publish("dpeservice", new DpeService(controller), "/conn/nfds/DPEService_SOAP.xsd");
		connector.publish("amtsservice", new AmtsWebService(controller), "/conn/amtss/AMTSService_SOAP.xsd");
		return connector;
	}

	@SuppressWarnings("rawtypes")
	private void publish(String name, Object service, String schema) {
		Endpoint endpoint = Endpoint.create(service);
		List<Handler> chain = new ArrayList<>();
		chain.add(new SchemaValidationHandler(getClass().getResource(schema), ConError.E4000_SYNTAX));
		chain.add(new CallContextSoapHandler(controller));
		chain.add(new SecurityHeaderHandler());
		endpoint.getBinding().setHandlerChain(chain);
		endpoint.publish(url(name));
		endpoints.add(endpoint);
	}

	void stop() throws Exception {
		endpoints.forEach(Endpoint::stop);
		ShippedConfiguration.forget();
		try (Stream<Path> files = Files.walk(work)) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	PuppetryController controller() {
		return controller;
	}

	String url(String service) {
		return "http://127.0.0.1:" + port + "/" + service;
	}

	/**
	 * An active client of the context with a connected local terminal.
	 */
	Client addClient(ContextType context, String ctId) {
		Terminal terminal = Terminal.createPersistentTerminal(new Terminal());
		terminal.setCtId(ctId);
		terminal.setName(ctId);
		terminal.setLocal(true);
		Client client = new Client();
		client.setLabel(context.getMandantId());
		client.setPrincipalId(context.getMandantId());
		client.setClientSystemId(context.getClientSystemId());
		client.setWorkplaceId(context.getWorkplaceId());
		client.addTerminal(terminal);
		client = controller.getClientManager().addClient(client);
		controller.getClientManager().changeClientState(client.getId(), true);
		terminal(client).getRuntimeConfig().setConnected(true);
		return client;
	}

	private RuntimeTerminal terminal(Client client) {
		return controller.getConnector().getClient(client.getId()).getTerminals().get(0);
	}

	/**
	 * @return the handle of the card, plugged into the slot of the client's terminal
	 */
	String plug(Client client, int slot, Card card) {
		if (card instanceof EHC) {
			controller.getConfig().addEhc((EHC) card);
		} else {
			controller.getConfig().addSmcb((SMCB) card);
		}
		return terminal(client).addCard(slot, card).map(PluggedCard::getCardHandle).get();
	}

	Card card(String cardHandle) {
		return controller.getConnector().findCardByHandle(cardHandle).get().getCard();
	}
}
