package de.prinotor.puppetry.connector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.ws.conn.cardservice.v8.GetPinStatus;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatusResponse;
import de.dranovia.ws.conn.cardservice.v8.PinStatusEnum;
import de.dranovia.ws.conn.cardservice.wsdl.v8.CardServicePortType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.eventservice.v7.GetCards;
import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;
import de.dranovia.ws.conn.eventservice.wsdl.v7.EventServicePortType;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.dranovia.connector.PortFactory;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.connector.soap.CallContextSoapHandler;
import de.prinotor.puppetry.connector.soap.SchemaValidationHandler;
import de.prinotor.puppetry.connector.tbauth.SecurityHeaderHandler;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.ws.Binding;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connector's SOAP services, published with the handler chain the connector server gives them,
 * called by the generated clients of PortFactory for a client with a connected terminal that holds
 * an eGK and an SMC-B.
 */
class ConnectorSoapServicesTest {

    @TempDir
    static Path work;

    static PuppetryController controller;
    static String base;
    static final List<Endpoint> endpoints = new ArrayList<>();
    static Client client;
    static String egkHandle;
    static String smcbHandle;

    @BeforeAll
    static void publish() throws Exception {
        ShippedConfiguration.use(work);
        controller = new PuppetryController(
                new PuppetryInfo("test", LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT)), null);
        client = controller.getCertificateService().createDefaultClient();
        client.setLabel("Mandant");
        client = controller.getCertificateService().addClient(client);
        Terminal terminal = controller.getMailService().createTerminal(client.getId());
        terminal.setLocal(true);
        terminal = controller.getMailService().addTerminal(client.getId(), terminal);
        controller.getMailService().setTerminalConnected(client.getId(), terminal.getId(), true);
        EHC egk = controller.getCardService().addEHC2(controller.getCardService().createEHC(null));
        SMCB smcb = controller.getCardService().addSMCB2(controller.getCardService().createDefaultSMCB());
        RuntimeTerminal runtime = controller.getMailService().insertCard(client.getId(), terminal.getId(), 1, egk.getId());
        controller.getMailService().insertCard(client.getId(), terminal.getId(), 2, smcb.getId());
        egkHandle = runtime.getCardBySlot(1).map(PluggedCard::getCardHandle).orElseThrow();
        smcbHandle = runtime.getCardBySlot(2).map(PluggedCard::getCardHandle).orElseThrow();

        try (ServerSocket free = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
        publish("cardservice", new CardService2(controller, new Version(8, 1, 2)), "/conn/CardService_SOAP.xsd");
        publish("eventservice", new EventServiceEndpoint(controller), "/conn/EventService_SOAP.xsd");
    }

    /** As the connector server publishes an endpoint: schema validation, call context, security header. */
    @SuppressWarnings("rawtypes")
    private static void publish(String name, Object impl, String schema) {
        Endpoint endpoint = Endpoint.create(impl);
        Binding binding = endpoint.getBinding();
        List<Handler> chain = binding.getHandlerChain();
        chain.add(new SchemaValidationHandler(ConnectorSoapServicesTest.class.getResource(schema), ConError.E4000_SYNTAX));
        chain.add(new CallContextSoapHandler(controller));
        chain.add(new SecurityHeaderHandler());
        binding.setHandlerChain(chain);
        endpoint.publish(base + name);
        endpoints.add(endpoint);
    }

    @AfterAll
    static void unpublish() throws Exception {
        endpoints.forEach(Endpoint::stop);
        ShippedConfiguration.forget();
    }

    private static ContextType context() {
        return new ContextType(client.getPrincipalId(), client.getClientSystemId(), client.getWorkplaceId(), null);
    }

    @Test
    void cardServiceAnswersThePinStatusOfThePluggedEgk() throws Exception {
        CardServicePortType port = PortFactory.cardServicePort(new URL(base + "cardservice"), Optional.empty(),
                Optional.empty(), Optional.empty(), 5000, 30000);
        GetPinStatus request = new GetPinStatus();
        request.setContext(context());
        request.setCardHandle(egkHandle);
        request.setPinTyp("PIN.CH");
        GetPinStatusResponse response = port.getPinStatus(request);
        assertThat(response.getStatus().getResult()).isEqualTo("OK");
        assertThat(response.getPinStatus()).isEqualTo(PinStatusEnum.TRANSPORT_PIN);
    }

    @Test
    void eventServiceListsThePluggedCards() throws Exception {
        EventServicePortType port = PortFactory.eventServicePort(new URL(base + "eventservice"), Optional.empty(),
                Optional.empty(), Optional.empty(), 5000, 30000);
        GetCards request = new GetCards();
        request.setContext(context());
        request.setMandantWide(false);
        GetCardsResponse response = port.getCards(request);
        assertThat(response.getCards().getCard()).extracting(c -> c.getCardHandle()).containsExactlyInAnyOrder(egkHandle, smcbHandle);
    }
}
