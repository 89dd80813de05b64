/*
 * Runs the connector's SOAP services end to end against one shared controller, using a temporary
 * copy of the shipped configuration that is switched offline. Setup creates a client with one
 * connected local terminal, an eGK in slot 1 and a QES SMC-B in slot 2. It publishes five service
 * endpoints under one free port, each with the handler chain the connector server uses, and starts
 * the REST server on a second free port. Each test calls the endpoints through PortFactory
 * clients, or through raw HTTP, and checks results, fault codes, the call log and CETP event
 * delivery. All fields are static and shared by every test, so anything a test adds (clients,
 * hooks, subscriptions, cards) stays for the tests that run after it.
 */
package de.prinotor.puppetry.connector;

import static io.restassured.RestAssured.given;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.prinotor.dranovia.events.CetpTest;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatus;
import de.dranovia.ws.conn.cardservice.v8.GetPinStatusResponse;
import de.dranovia.ws.conn.cardservice.v8.PinStatusEnum;
import de.dranovia.ws.conn.cardservice.wsdl.v8.CardServicePortType;
import de.dranovia.ws.conn.cardservice.wsdl.v8.FaultMessage;
import de.dranovia.ws.conn.cardservice.v8.CardInfoType;
import de.dranovia.ws.conn.cardterminalinfo.v8.CardTerminalInfoType;
import de.dranovia.ws.conn.cardterminalservice.v1.Slot;
import de.dranovia.ws.conn.cardterminalservice.wsdl.v1.CardTerminalServicePortType;
import de.dranovia.ws.conn.certificateservice.v6.CertificateExpirationType;
import de.dranovia.ws.conn.certificateservice.wsdl.v6.CertificateServicePortType;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.dranovia.ws.conn.connectorcommon.v5.Connector;
import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.conn.eventservice.v7.Event;
import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6.EncryptionServicePortType;
import io.restassured.builder.RequestSpecBuilder;
import io.restassured.http.ContentType;
import io.restassured.specification.RequestSpecification;
import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import de.dranovia.ws.conn.eventservice.v7.SubscriptionType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.eventservice.v7.GetCardTerminals;
import de.dranovia.ws.conn.eventservice.v7.GetCards;
import de.dranovia.ws.conn.eventservice.v7.GetCardsResponse;
import de.dranovia.ws.conn.eventservice.wsdl.v7.EventServicePortType;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.dranovia.connector.PortFactory;
import de.prinotor.dranovia.events.server.EventServer;
import de.prinotor.puppetry.JettyServerRunner;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.connector.soap.CallContextSoapHandler;
import de.prinotor.puppetry.connector.soap.SchemaValidationHandler;
import de.prinotor.puppetry.connector.tbauth.SecurityHeaderHandler;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Interception;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.config.hook.ConService;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.qes.EncryptDocument;
import de.prinotor.puppetry.domain.config.card.qes.ReadCardCertificate;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.ws.Binding;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;
import javax.xml.ws.handler.Handler;

import org.bouncycastle.asn1.x500.X500Name;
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

    /**
     * Static, so JUnit creates it once before publish() and removes it after unpublish(); the
     * configuration and controller data for the whole class live here.
     */
    @TempDir
    static Path work;

    static PuppetryController controller;
    static String base;
    /**
     * Filled by publish(name, ...) so that unpublish() can stop every endpoint it created.
     */
    static final List<Endpoint> endpoints = new ArrayList<>();
    static Client client;
    /**
     * Card handles the controller assigned at insertion; tests use them as the plugged cards'
     * identities in requests and assertions.
     */
    static String egkHandle;
    static String smcbHandle;
    static Terminal terminal;
    static JettyServerRunner rest;
    static String restBase;
    /**
     * Every CETP server started by receiver() is added here, so unpublish() can close them even
     * when a test fails before unsubscribing.
     */
    static final List<EventServer> receivers = new ArrayList<>();

    @BeforeAll
    static void publish() throws Exception {
        ShippedConfiguration.use(work);
        // offline: no mail and directory servers on the configured ports, no OCSP requests
        Path main = work.resolve("conf/mainConfig.xml");
        // Plain text replacement: if the file spells the element another way, nothing changes. It
        // runs before the controller exists, so the controller starts offline.
        Files.writeString(main, Files.readString(main).replace("<online>true</online>", "<online>false</online>"));
        // The second argument is null; the info wraps the licence the shipped product name
        // resolves to.
        controller = new PuppetryController(
                new PuppetryInfo("test", LicenceManager.getInstance().getLicence(ShippedConfiguration.PRODUCT)), null);
        client = controller.getClientManager().createDefaultClient();
        client.setLabel("Mandant");
        // The client returned by addClient replaces the draft, because its ids and
        // principal/client-system/workplace values are what context() and all requests use.
        client = controller.getClientManager().addClient(client);
        terminal = controller.getMailService().createTerminal(client.getId());
        terminal.setLocal(true);
        // The stored terminal replaces the draft for the same reason; its getCtId() and getId()
        // are used by later tests and by the REST plug URL.
        terminal = controller.getMailService().addTerminal(client.getId(), terminal);
        // The terminal has to be connected, or its cards would not appear in GetCards or CETP
        // events.
        controller.getMailService().setTerminalConnected(client.getId(), terminal.getId(), true);
        EHC egk = controller.getCardService().addEHC(controller.getCardService().createEHC(null));
        // The SMC-B is set up for QES, with C_HCI_AUT as the certificate to read and binary
        // document encryption. The certificate test reads C_AUT from it, and the encryption test
        // expects enveloped-data.
        SMCB smcb = controller.getCardService().createSMCB(Application.QES);
        smcb.getQesData().setReadCardCertificate(ReadCardCertificate.C_HCI_AUT);
        smcb.getQesData().setEncryptDocument(EncryptDocument.BINAER_DOCUMENT);
        smcb = controller.getCardService().addSMCB(smcb);
        // Only the first insertCard's return value is kept; it is read for slot 2 as well, so it
        // reflects the later insertion.
        RuntimeTerminal runtime = controller.getMailService().insertCard(client.getId(), terminal.getId(), 1, egk.getId());
        controller.getMailService().insertCard(client.getId(), terminal.getId(), 2, smcb.getId());
        // orElseThrow fails the whole setup if the slot holds no card, so the tests never run with
        // a null handle.
        egkHandle = runtime.getCardBySlot(1).map(PluggedCard::getCardHandle).orElseThrow();
        smcbHandle = runtime.getCardBySlot(2).map(PluggedCard::getCardHandle).orElseThrow();

        // Port 0 makes the OS choose a free port. The socket is closed when the try ends so the
        // endpoints can bind it, and all five endpoints share this port under different paths.
        try (ServerSocket free = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
        // A separate port for the REST server. restBase has no trailing slash because callers
        // append paths such as "/KoPS2.1/...".
        try (ServerSocket free = new ServerSocket(0)) {
            restBase = "http://127.0.0.1:" + free.getLocalPort();
        }
        // The second argument is a Runnable that does nothing.
        rest = new JettyServerRunner(controller, () -> { }, new URL(restBase));
        rest.start();
        // The card service is published with version 8.1.2; the malformed-request test addresses
        // its v8.1 namespace.
        publish("cardservice", new CardService2(controller, new Version(8, 1, 2)), "/conn/CardService_SOAP.xsd");
        publish("eventservice", new EventServiceEndpoint(controller), "/conn/EventService_SOAP.xsd");
        publish("cardterminalservice", new CardTerminalServiceImpl(controller), "/conn/CardTerminalService_SOAP.xsd");
        publish("certificateservice", new CertificateServiceImpl(controller), "/conn/CertificateService_SOAP.xsd");
        publish("encryptionservice", new EncryptionServiceEndpoint(controller), "/conn/EncryptionService_SOAP.xsd");
    }

    /** As the connector server publishes an endpoint: schema validation, call context, security header. */
    @SuppressWarnings("rawtypes")
    private static void publish(String name, Object impl, String schema) {
        // Endpoint.create does not publish yet, so the handler chain can still be changed before
        // publish() below.
        Endpoint endpoint = Endpoint.create(impl);
        Binding binding = endpoint.getBinding();
        // JAX-WS returns a copy of the chain, so the handlers added to it only take effect through
        // setHandlerChain.
        List<Handler> chain = binding.getHandlerChain();
        // The leading slash makes the schema path absolute on the classpath. The handler answers
        // with ConError.E4000_SYNTAX, which the malformed-request test checks as code 4000.
        chain.add(new SchemaValidationHandler(ConnectorSoapServicesTest.class.getResource(schema), ConError.E4000_SYNTAX));
        chain.add(new CallContextSoapHandler(controller));
        chain.add(new SecurityHeaderHandler());
        binding.setHandlerChain(chain);
        endpoint.publish(base + name);
        endpoints.add(endpoint);
    }

    @AfterAll
    static void unpublish() throws Exception {
        // Endpoints, the REST server and the CETP receivers are all stopped before the shipped
        // configuration is released.
        endpoints.forEach(Endpoint::stop);
        rest.stop();
        receivers.forEach(EventServer::close);
        ShippedConfiguration.forget();
    }

    /**
     * Every request made through this carries the setup client's principal, client system and
     * workplace; the wrong-context test replaces only the principal.
     */
    private static ContextType context() {
        return new ContextType(client.getPrincipalId(), client.getClientSystemId(), client.getWorkplaceId(), null);
    }

    @Test
    void cardServiceAnswersThePinStatusOfThePluggedEgk() throws Exception {
        // Each port is a generated client aimed at one published path, with no further client
        // options.
        CardServicePortType port = PortFactory.cardServicePort(new URL(base + "cardservice"), Optional.empty(),
                Optional.empty(), Optional.empty(), 5000, 30000);
        GetPinStatus request = new GetPinStatus();
        request.setContext(context());
        request.setCardHandle(egkHandle);
        // A card made by createEHC(null) reports TRANSPORT_PIN for PIN.CH, and the status result
        // is OK.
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
        // Not mandant-wide, so only this client's cards are listed. Cards plugged for the other
        // clients that later tests create stay out, which is why exactly these two handles are
        // expected.
        request.setMandantWide(false);
        GetCardsResponse response = port.getCards(request);
        assertThat(response.getCards().getCard()).extracting(c -> c.getCardHandle()).containsExactlyInAnyOrder(egkHandle, smcbHandle);
    }

    @Test
    void callIsRecordedWithItsSoapMessagesAndAServiceHookAnswersWithItsError() throws Exception {
        EventServicePortType port = PortFactory.eventServicePort(new URL(base + "eventservice"), Optional.empty(),
                Optional.empty(), Optional.empty(), 5000, 30000);
        GetCardTerminals request = new GetCardTerminals();
        request.setContext(context());
        request.setMandantWide(false);
        // Exactly one ctId is expected. The terminal another test creates belongs to a different
        // client and is excluded because the call is not mandant-wide.
        assertThat(port.getCardTerminals(request).getCardTerminals().getCardTerminal())
                .extracting(CardTerminalInfoType::getCtId).containsExactly(terminal.getCtId());
        // The call log is shared by all tests, so the test looks for any recorded
        // GET_CARD_TERMINALS call that holds both the request and the response XML, not for the
        // last call.
        assertThat(controller.getCallLogController().getAllCalls()).anySatisfy(call -> {
            assertThat(call.getMethod()).isEqualTo(ConMethod.GET_CARD_TERMINALS);
            assertThat(call.getSoapMessage()).contains("GetCardTerminals");
            assertThat(call.getResponse()).contains("GetCardTerminalsResponse");
        });

        // The hook applies to this client's EventService GetCardTerminals only. With ERROR
        // interception it answers with E4010 instead of the terminal list, and the fault trace
        // carries 4010.
        ServiceHook hook = controller.getContactService().createServiceHook(client.getId());
        hook.setLabel("Fehler");
        hook.setService(ConService.EVENT_SERVICE);
        hook.setServiceMethod(ConMethod.GET_CARD_TERMINALS);
        hook.setInterception(Interception.ERROR);
        hook.setServiceError(ConError.E4010_INVALID_PRINCIPAL_CLIENTSYSTEM);
        hook.setActive(true);
        hook = controller.getContactService().addServiceHook(client.getId(), hook);
        try {
            // The fully qualified name is needed because the imported FaultMessage is the card
            // service's; the generated event service throws its own type.
            assertThat(assertThrows(de.dranovia.ws.conn.eventservice.wsdl.v7.FaultMessage.class,
                    () -> port.getCardTerminals(request)).getFaultInfo().getTrace().get(0).getCode())
                    .isEqualTo(BigInteger.valueOf(4010));
        } finally {
            // The hook stays in the shared controller, so it is switched off in finally; otherwise
            // later GetCardTerminals calls from this client would fault even when an assertion
            // above failed.
            controller.getContactService().changeServiceHookState(client.getId(), hook.getId(), false);
        }
    }

    @Test
    void faultsCarryTheErrorCodeOfTheMistake() throws Exception {
        CardServicePortType port = PortFactory.cardServicePort(new URL(base + "cardservice"), Optional.empty(),
                Optional.empty(), Optional.empty(), 5000, 30000);
        GetPinStatus unknownCard = new GetPinStatus();
        unknownCard.setContext(context());
        // No plugged card has the handle "unknown"; the service answers with code 4008.
        unknownCard.setCardHandle("unknown");
        unknownCard.setPinTyp("PIN.CH");
        assertThat(assertThrows(FaultMessage.class, () -> port.getPinStatus(unknownCard)).getFaultInfo().getTrace().get(0).getCode())
                .isEqualTo(BigInteger.valueOf(4008));

        GetPinStatus wrongContext = new GetPinStatus();
        // Only the principal is changed and client system and workplace stay valid; this mismatch
        // is answered with code 4004.
        wrongContext.setContext(new ContextType("Unbekannter Mandant", client.getClientSystemId(), client.getWorkplaceId(), null));
        wrongContext.setCardHandle(egkHandle);
        wrongContext.setPinTyp("PIN.CH");
        assertThat(assertThrows(FaultMessage.class, () -> port.getPinStatus(wrongContext)).getFaultInfo().getTrace().get(0).getCode())
                .isEqualTo(BigInteger.valueOf(4004));
    }

    @Test
    void malformedRequestIsRejectedWithSyntaxError() throws Exception {
        // A hand-written envelope, because the generated client would never send the <Unknown/>
        // child. The schema validation handler rejects it before the service method runs.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<GetPinStatus xmlns=\"http://ws.dranovia.de/conn/CardService/v8.1\"><Unknown/></GetPinStatus>"
                + "</S:Body></S:Envelope>";
        HttpURLConnection http = (HttpURLConnection) new URL(base + "cardservice").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // SOAP 1.1 expects the SOAPAction header value in quotes; the namespace matches the card
        // service's v8.1 request element.
        http.setRequestProperty("SOAPAction", "\"http://ws.dranovia.de/conn/CardService/v8.1#GetPinStatus\"");
        http.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
        // SOAP 1.1 faults come back as HTTP 500, and the body is then read from getErrorStream
        // rather than getInputStream.
        assertThat(http.getResponseCode()).isEqualTo(500);
        try (InputStream fault = http.getErrorStream()) {
            // Only ":Code>4000</" is matched, so the check holds whatever namespace prefix the
            // fault's Code element carries.
            assertThat(new String(fault.readAllBytes(), StandardCharsets.UTF_8)).contains(":Code>4000</");
        }
    }

    @Test
    void cardTerminalAndCertificateServicesAnswerForThePluggedCards() throws Exception {
        CardTerminalServicePortType terminals = PortFactory.cardTerminalServicePort(new URL(base + "cardterminalservice"),
                Optional.empty(), Optional.empty(), Optional.empty(), 5000, 30000);
        Holder<Status> status = new Holder<>();
        Holder<CardInfoType> cardInfo = new Holder<>();
        // Slot 1 of the setup terminal holds the eGK, so the handle returned must be egkHandle;
        // the Holders are filled when the call returns.
        terminals.requestCard(context(), new Slot(terminal.getCtId(), BigInteger.ONE), null, null, BigInteger.ONE, status,
                new Holder<>(), cardInfo);
        assertThat(status.value.getResult()).isEqualTo("OK");
        assertThat(cardInfo.value.getCardHandle()).isEqualTo(egkHandle);

        CertificateServicePortType certificates = PortFactory.certificateServicePort(new URL(base + "certificateservice"),
                Optional.empty(), Optional.empty(), Optional.empty(), 5000, 30000);
        Holder<X509DataInfoListType> list = new Holder<>();
        // The SMC-B is asked for C_AUT only, and exactly one X509DataInfo with non-empty
        // certificate bytes is expected.
        certificates.readCardCertificate(smcbHandle, context(),
                new de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificate.CertRefList(List.of(CertRefEnum.C_AUT)), null, status, list);
        assertThat(list.value.getX509DataInfo()).singleElement().satisfies(info -> {
            assertThat(info.getCertRef()).isEqualTo(CertRefEnum.C_AUT);
            assertThat(info.getX509Data().getX509Certificate()).isNotEmpty();
        });
    }

    @Test
    void certificateServiceReadsAndListsTheCertificatesOfAnSmcbAndAnHbaMadeUnderHealthcard() throws Exception {
        // A second client, labelled with its own principal id, whose cards are created through the
        // REST API instead of the card service.
        Client praxis = controller.getClientManager().createDefaultClient();
        praxis.setLabel(praxis.getPrincipalId());
        praxis = controller.getClientManager().addClient(praxis);
        Terminal kt = controller.getMailService().createTerminal(praxis.getId());
        // The terminal gets an SMC-KT; its card shows up at RuntimeTerminal.SMC_KT_SLOT in the
        // expiration check below.
        kt.setSmcKT(controller.getCardService().createSMKT());
        kt = controller.getMailService().addTerminal(praxis.getId(), kt);
        controller.getMailService().setTerminalConnected(praxis.getId(), kt.getId(), true);
        // RestAssured spec for the REST server's /KoPS2.1 API, sending JSON.
        RequestSpecification api = new RequestSpecBuilder().setBaseUri(restBase + "/KoPS2.1").setContentType(ContentType.JSON).build();
        RuntimeTerminal runtime = null;
        for (String type : List.of("SMCB", "HBA_G21")) {
            // GET /healthcard/new returns a template card; getMap("") reads the JSON root as a
            // map, which is then given a label and type and stored with PUT, whose response holds
            // the new id.
            Map<String, Object> card = given(api).get("/healthcard/new").then().statusCode(200).extract().jsonPath().getMap("");
            card.put("label", type + " Praxis");
            card.put("cardType", type);
            String id = given(api).body(card).put("/healthcard/").then().statusCode(200).extract().path("id");
            // runtime starts as null, so the SMCB goes into slot 1 and the HBA_G21 into slot 2.
            // The value from the last insert is kept and read for both slots below.
            runtime = controller.getMailService().insertCard(praxis.getId(), kt.getId(), runtime == null ? 1 : 2, id);
        }
        ContextType context = new ContextType(praxis.getPrincipalId(), praxis.getClientSystemId(), praxis.getWorkplaceId(), null);
        CertificateServicePortType certificates = PortFactory.certificateServicePort(new URL(base + "certificateservice"),
                Optional.empty(), Optional.empty(), Optional.empty(), 5000, 30000);
        Holder<Status> status = new Holder<>();
        Map<String, Date> notAfter = new HashMap<>();
        // The cast to SMCB below holds for both cards, so the HBA_G21 card is also kept as an
        // SMCB.
        for (PluggedCard card : List.of(runtime.getCardBySlot(1).orElseThrow(), runtime.getCardBySlot(2).orElseThrow())) {
            Holder<X509DataInfoListType> list = new Holder<>();
            // Two references are requested, and containsExactly checks that the answer keeps the
            // requested order: C_AUT, then C_ENC.
            certificates.readCardCertificate(card.getCardHandle(), context, new de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificate.CertRefList(
                    List.of(CertRefEnum.C_AUT, CertRefEnum.C_ENC)), null, status, list);
            assertThat(status.value.getResult()).isEqualTo("OK");
            assertThat(list.value.getX509DataInfo()).extracting(X509DataInfoListType.X509DataInfo::getCertRef)
                    .containsExactly(CertRefEnum.C_AUT, CertRefEnum.C_ENC);
            // The first entry is C_AUT; its DER bytes are parsed into an X509Certificate.
            X509Certificate aut = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(list.value.getX509DataInfo().get(0).getX509Data().getX509Certificate()));
            // The certificate is issued for this card: its subject contains the card's ICCSN, and
            // its public key is the card's own subject key pair.
            assertThat(X500Name.getInstance(aut.getSubjectX500Principal().getEncoded()).toString()).contains(card.getCard().getIccsn());
            assertThat(aut.getPublicKey()).isEqualTo(((SMCB) card.getCard()).getSubjectKeyPair().getPublic());
            // notAfter is stored per card handle so it can be compared with the expiration date
            // the service reports.
            notAfter.put(card.getCardHandle(), aut.getNotAfter());
        }

        // without a card handle: the SMC-B, the HBA, the terminal's SMC-KT and the gSMC-K
        Holder<List<CertificateExpirationType>> expirations = new Holder<>();
        // Without a card handle the check covers all cards the context can reach, not one card.
        certificates.checkCertificateExpiration(null, context, null, status, expirations);
        assertThat(status.value.getResult()).isEqualTo("OK");
        // Four entries are expected, and one of them carries the empty string as card handle.
        assertThat(expirations.value).extracting(CertificateExpirationType::getCardHandle)
                .containsExactlyInAnyOrder(runtime.getCardBySlot(1).orElseThrow().getCardHandle(),
                        runtime.getCardBySlot(2).orElseThrow().getCardHandle(),
                        runtime.getCardBySlot(RuntimeTerminal.SMC_KT_SLOT).orElseThrow().getCardHandle(), "");
        // Only the two read cards are compared, by day: validity is an XMLGregorianCalendar and
        // notAfter a Date, so both are turned into LocalDate, notAfter in the system zone.
        assertThat(expirations.value).filteredOn(e -> notAfter.containsKey(e.getCardHandle())).hasSize(2).allSatisfy(e ->
                assertThat(e.getValidity().toGregorianCalendar().toZonedDateTime().toLocalDate())
                        .isEqualTo(LocalDate.ofInstant(notAfter.get(e.getCardHandle()).toInstant(), ZoneId.systemDefault())));
    }

    @Test
    void encryptionServiceEncryptsForTheSmcb() throws Exception {
        EncryptionServicePortType port = PortFactory.encryptionServicePort(new URL(base + "encryptionservice"),
                Optional.empty(), Optional.empty(), Optional.empty(), 5000, 30000);
        // A plain-text document with id "Doc1", carried inline as Base64Data.
        DocumentType document = new DocumentType("Doc1", null, null, null, null,
                new Base64Data("Hallo".getBytes(StandardCharsets.UTF_8), "text/plain"));
        // The encryption service is called in the setup client's context with the SMC-B plugged in
        // slot 2 of its terminal.
        EncryptDocumentResponse response = port.encryptDocument(new de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument(
                context(), new de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument.RecipientKeys(List.of(new byte[] { 1 })),
                document, null));
        assertThat(response.getStatus().getResult()).isEqualTo("Warning");
        assertThat(response.getDocument().getBase64Data().getMimeType()).isEqualTo("enveloped-data");
    }

    @Test
    void subscriberReceivesTheEventOfACardPluggedThroughRestAndAnUnsubscribedEndpointNothing() throws Exception {
        EventServicePortType port = PortFactory.eventServicePort(new URL(base + "eventservice"), Optional.empty(),
                Optional.empty(), Optional.empty(), 5000, 30000);
        // Each queue gets its own CETP receiver on its own port, so events sent to each address
        // can be told apart.
        BlockingQueue<Event> subscribed = new LinkedBlockingQueue<>();
        BlockingQueue<Event> unsubscribed = new LinkedBlockingQueue<>();
        String subscribedTo = receiver(subscribed);
        String unsubscribedFrom = receiver(unsubscribed);
        Holder<String> id = new Holder<>();
        // Both subscriptions are for topic CARD; the id Holder receives the subscription id that
        // the events must carry.
        port.subscribe(context(), new SubscriptionType(null, null, subscribedTo, "CARD", null), new Holder<>(), id,
                new Holder<XMLGregorianCalendar>());
        Holder<String> other = new Holder<>();
        port.subscribe(context(), new SubscriptionType(null, null, unsubscribedFrom, "CARD", null), new Holder<>(), other,
                new Holder<XMLGregorianCalendar>());
        // The second subscription is removed by its id before any card moves, so its receiver
        // should get nothing from here on.
        assertThat(port.unsubscribe(context(), other.value, null).getResult()).isEqualTo("OK");

        // Fresh cards, so slot 3 is filled with cards that are not plugged anywhere else.
        EHC egk = controller.getCardService().addEHC(controller.getCardService().createEHC(null));
        SMCB smcb = controller.getCardService().addSMCB(controller.getCardService().createSMCB(Application.QES));
        // The client has a single terminal, so index 0 is the setup terminal that the REST URL
        // below addresses.
        RuntimeTerminal runtime = controller.getConnector().getClient(client.getId()).getTerminals().get(0);
        for (String cardId : List.of(egk.getId(), smcb.getId())) {
            // PUT with no body on .../terminal/{id}/3/card/{cardId} plugs the card into slot 3
            // through the REST API.
            HttpResponse<String> plugged = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(restBase
                    + "/KoPS2.1/runtime/client/" + client.getId() + "/terminal/" + terminal.getId() + "/3/card/" + cardId))
                    .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(plugged.statusCode()).isEqualTo(200);

            // poll waits up to 20 seconds; null means no INSERTED event arrived, and the next
            // assertion fails.
            Event event = subscribed.poll(20, TimeUnit.SECONDS);
            assertThat(event).isNotNull();
            assertThat(event.getTopic()).isEqualTo("CARD/INSERTED");
            assertThat(event.getSubscriptionID()).isEqualTo(id.value);
            assertThat(event.getMessage().getParameter()).anySatisfy(p -> {
                assertThat(p.getKey()).isEqualTo("CardHandle");
                // The card handle of the event has to equal the handle now in slot 3 of the
                // runtime terminal.
                assertThat(p.getValue()).isEqualTo(runtime.getCardBySlot(3).orElseThrow().getCardHandle());
            }).anySatisfy(p -> {
                assertThat(p.getKey()).isEqualTo("CardVersion");
                // For example "ATRVersion=1.2.3, ..., COSVersion=4.5.6, ..." matches, because both
                // versions need three dot-separated numbers, each followed by a comma.
                assertThat(p.getValue()).matches("ATRVersion=\\d+\\.\\d+\\.\\d+, .*COSVersion=\\d+\\.\\d+\\.\\d+, .*");
            });
            // Ejecting frees slot 3 for the next card. Waiting for CARD/REMOVED also keeps that
            // event from being taken as the next card's INSERTED.
            controller.getMailService().ejectCard(client.getId(), terminal.getId(), 3);
            assertThat(subscribed.poll(20, TimeUnit.SECONDS).getTopic()).isEqualTo("CARD/REMOVED");
        }
        // All four events have gone out by now; two seconds without an event shows the
        // unsubscribed address got none.
        assertThat(unsubscribed.poll(2, TimeUnit.SECONDS)).isNull();
    }

    @Test
    void unsubscribingLeavesTheSubscriptionOfAnotherMandantOfTheClientSystemToTheSameAddress() throws Exception {
        EventServicePortType port = PortFactory.eventServicePort(new URL(base + "eventservice"), Optional.empty(),
                Optional.empty(), Optional.empty(), 5000, 30000);
        // A second client, labelled with its own principal id, whose subscription must survive
        // when the setup client unsubscribes.
        Client other = controller.getClientManager().createDefaultClient();
        other.setLabel(other.getPrincipalId());
        other = controller.getClientManager().addClient(other);
        ContextType otherContext = new ContextType(other.getPrincipalId(), other.getClientSystemId(), other.getWorkplaceId(), null);
        // Both subscriptions below point at this single address; its queue is never read.
        String eventTo = receiver(new LinkedBlockingQueue<>());
        Holder<String> otherId = new Holder<>();
        port.subscribe(otherContext, new SubscriptionType(null, null, eventTo, "CARD", null), new Holder<>(), otherId,
                new Holder<XMLGregorianCalendar>());
        port.subscribe(context(), new SubscriptionType(null, null, eventTo, "CARD", null), new Holder<>(), new Holder<>(),
                new Holder<XMLGregorianCalendar>());

        // The other client's subscription id, used in the setup client's context, is refused with
        // code 4102 instead of being removed.
        assertThat(assertThrows(de.dranovia.ws.conn.eventservice.wsdl.v7.FaultMessage.class,
                () -> port.unsubscribe(context(), otherId.value, null)).getFaultInfo().getTrace().get(0).getCode())
                .isEqualTo(BigInteger.valueOf(4102));
        // With a null id and the address given, only the calling client's subscriptions to that
        // address are removed.
        assertThat(port.unsubscribe(context(), null, eventTo).getResult()).isEqualTo("OK");
        // Checked in the controller: the setup client has no subscription to the address left,
        // while the other client still holds exactly its own.
        assertThat(controller.getEventServiceController().findSubscriptions(Optional.empty(), client.getPrincipalId(),
                client.getClientSystemId(), Optional.empty())).noneMatch(s -> s.getEndpoint().toString().equals(eventTo));
        assertThat(controller.getEventServiceController().findSubscriptions(Optional.empty(), other.getPrincipalId(),
                other.getClientSystemId(), Optional.empty())).extracting(s -> s.getInfo().getSubscriptionID())
                .containsExactly(otherId.value);
        // Removes the remaining subscription so it does not outlast the test.
        assertThat(port.unsubscribe(otherContext, otherId.value, null).getResult()).isEqualTo("OK");
    }

    private static String receiver(BlockingQueue<Event> received) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The probe socket is closed first so the server can bind the same port.
        EventServer server = new EventServer(new InetSocketAddress("127.0.0.1", port));
        server.addListener(received::add);
        // Added before it starts, so unpublish() closes it even if the wait below fails.
        receivers.add(server);
        new Thread(server::checkedRun, "CETP receiver " + port).start();
        CetpTest.awaitRunning(server::isRunning);
        return "cetp://127.0.0.1:" + port;
    }
}
