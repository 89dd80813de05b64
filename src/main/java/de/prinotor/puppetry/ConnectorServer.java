/*
 * Builds, starts and stops one embedded Jetty server that serves the connector's SOAP web
 * services, a Jersey REST servlet and, when configured, a second plain-HTTP binding. Each SOAP
 * implementation is published through the Jetty HTTP SPI into its own context, and the service
 * directory handler is refilled with version information for the published services. buildServer
 * adds one connector per binding and then wraps the handler tree with optional basic-auth
 * security, a ControllerHandler and an outermost WrapperHandler. start and stop reject calls made
 * while the other is running, using the booting and shuttingDown flags. A null server field marks
 * the off state that setRunning tests before switching.
 */
package de.prinotor.puppetry;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.connector.AuthSignatureWebService;
import de.prinotor.puppetry.connector.CardService2;
import de.prinotor.puppetry.connector.CardTerminalServiceImpl;
import de.prinotor.puppetry.connector.CertificateServiceImpl;
import de.prinotor.puppetry.connector.EncryptionServiceEndpoint;
import de.prinotor.puppetry.connector.EventServiceEndpoint;
import de.prinotor.puppetry.connector.KvkServiceEndpoint;
import de.prinotor.puppetry.connector.SignatureServiceEndpoint;
import de.prinotor.puppetry.connector.VsdServiceEndpoint;
import de.prinotor.puppetry.connector.amts.AmtsWebService;
import de.prinotor.puppetry.connector.handler.ControllerHandler;
import de.prinotor.puppetry.connector.handler.WrapperHandler;
import de.prinotor.puppetry.connector.dpe.DpeService;
import de.prinotor.puppetry.connector.dpe.NFDServiceImpl;
import de.prinotor.puppetry.connector.security.BasicAuthSecurityHandler;
import de.prinotor.puppetry.connector.security.ClientCertificateCustomizer;
import de.prinotor.puppetry.connector.security.UserLoginService;
import de.prinotor.puppetry.connector.soap.CallContextSoapHandler;
import de.prinotor.puppetry.connector.soap.SchemaValidationHandler;
import de.prinotor.puppetry.connector.tbauth.ActiveClientStsService;
import de.prinotor.puppetry.connector.tbauth.LocalIdpStsService;
import de.prinotor.puppetry.connector.tbauth.PassiveClientEndpoint;
import de.prinotor.puppetry.connector.tbauth.SecurityHeaderHandler;
import de.prinotor.puppetry.controller.ConnectorLifecycle;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.security.SecurityGuard;
import de.prinotor.puppetry.domain.ProductInfo;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.sds.ConnectorServiceDirectoryHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.xml.ws.Binding;
import javax.xml.ws.Endpoint;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.spi.DelegatingThreadPool;
import org.eclipse.jetty.http.spi.HttpSpiContextHandler;
import org.eclipse.jetty.http.spi.JettyHttpContext;
import org.eclipse.jetty.http.spi.JettyHttpServerProvider;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a multiplexer server for the connector by serving
 * all services from one URL but multiple Contexts on herein.
 */
public class ConnectorServer implements ConnectorLifecycle, ServerLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorServer.class);

    /**
     * Passed to every published endpoint and handler; ServiceManager reads it back through
     * getController after a connector restart.
     */
    private final PuppetryController controller;

    /**
     * Cleared and refilled by each publishEndpoints call, registered as a Jersey resource, and
     * handed to ServiceManager to start the service directory servers.
     */
    private final ConnectorServiceDirectoryHandler sdsHandler;

    /**
     * Null when the two-argument constructor was used; setRunning then calls start
     * directly instead of a ServiceManager restart.
     */
    private ServiceManager restarter;

    /**
     * Null whenever the connector is off or a start failed before the server was running;
     * setRunning and discardFailedServer rely on that.
     */
    private Server server;

    /**
     * Set only while start runs, so a start or stop entered in the meantime throws
     * IllegalStateException instead of building or stopping a second time.
     */
    private boolean booting;

    /**
     * Set only while stop runs; checked by both start and stop.
     */
    private boolean shuttingDown;

    public ConnectorServer(PuppetryController controller, ConnectorServiceDirectoryHandler sdsHandler) {
        this.controller = controller;
        this.sdsHandler = sdsHandler;
        SecurityGuard.check(1);
    }

    /**
     * Used by ServiceManager, so switching the connector on goes through restart(ConnectorServer),
     * which also restarts LDAP, the mail servers and the SDS endpoints.
     */
    public ConnectorServer(PuppetryController controller, ConnectorServiceDirectoryHandler sdsHandler, ServiceManager restarter) {
        this.controller = controller;
        this.sdsHandler = sdsHandler;
        this.restarter = restarter;
        SecurityGuard.check(1);
    }

    protected PuppetryController getController() {
        return controller;
    }

    protected ConnectorServiceDirectoryHandler getSdsHandler() {
        return sdsHandler;
    }

    @Override
    public void start() {

        // The check sits outside the try, so a rejected call never reaches the finally that clears
        // booting for the run in progress.
        if (booting || shuttingDown) {
            if (booting) {
                throw new IllegalStateException("The server is still booting. " +
                        "Please wait till the booting is completed.");
            }
            else {
                throw new IllegalStateException("The server is still shutting down. " +
                        "Please wait till it is shut down completely.");
            }
        }

        try {
            booting = true;
            // A fresh server is built on every start; if buildServer throws, the field keeps its
            // previous value.
            server = buildServer();
            server.start();
            startServiceDirectory();
        } catch (RuntimeException e) {
            logger.error("", e);
            discardFailedServer();
        } catch (Exception e) {
            discardFailedServer();
            throw rethrow(e);
        } finally {
            booting = false;
        }
    }

    /** A server whose start failed is stopped and forgotten, so setRunning(true) starts again. */
    private void discardFailedServer() {
        // Only a server that never reached the started state is cleared; stopping it shuts down
        // whatever components had already started, and a failure of that stop is logged so the
        // field is still reset.
        if (server != null && !server.isStarted()) {
            try {
                server.stop();
            } catch (Exception stopException) {
                logger.error("", stopException);
            }
            server = null;
        }
    }

    @Override
    public void stop() {

        if (booting || shuttingDown) {
            if (booting) {
                throw new IllegalStateException("The server is still booting. " +
                        "Please wait till the booting is completed.");
            } else {
                throw new IllegalStateException("The server is still shutting down. " +
                        "Please wait till it is shut down completely.");
            }
        }

        try {
            shuttingDown = true;
            if (server != null) {
                // Gives Jetty up to 2000 ms for its graceful stop.
                server.setStopTimeout(2000);
                server.stop();
            }
            // setRunning treats a null server as the off state, so this is reset even
            // when there was nothing to stop.
            server = null;
        } catch (Exception e) {
            // If stop throws, the field keeps its reference, so a later setRunning(false) tries to
            // stop it again.
            throw rethrow(e);
        } finally {
            shuttingDown = false;
        }
    }

    protected Server buildServer() {

        // The handler tree is assembled from the inside out: context collection, then optional
        // security handler, then ControllerHandler, then WrapperHandler as the outermost layer.
        // With BASIC_AUTH the request path is WrapperHandler, ControllerHandler,
        // BasicAuthSecurityHandler, ContextHandlerCollection.
        final Server server = createJettyServer();

        // retrieve URLs
        final URL url = getServiceUrl();
        logger.debug("Starting connector in HTTPS mode using service URL [{}].", url);
        // The mechanism decides the connector type of the main URL only; the plain-HTTP binding
        // always gets an unencrypted connector.
        final AuthenticationMechanism authMechanism = controller.getTlsHelper().getAuthenticationMechanism();
        // The service URL always has the http scheme; addConnector uses only its host and port, so
        // TLS still applies here when the mechanism asks for it.
        addConnector(server, url, authMechanism);

        final Optional<URL> oHttpUrl = getHttpUrl();
        if (oHttpUrl.isPresent()) {
          // connector needs to serve raw HTTP requests
            logger.debug("Starting connector in HTTP mode using service URL [{}].", oHttpUrl.get());
            addConnector(server, oHttpUrl.get(), AuthenticationMechanism.NONE);
        }

        // Use handler collection to allow additional handlers to be deployed
        final ContextHandlerCollection contexts = new ContextHandlerCollection();
        final ServletContextHandler servletHandler = createServletHandler();
        contexts.addHandler(servletHandler);

        // Must run before the wrappers below, because it replaces the server handler with the
        // collection, or with a security handler around it, which they then wrap.
        final List<HttpContext> httpContexts = setupHandlers(
                server, url, oHttpUrl, authMechanism, contexts);

        // inject controller into handler tree
        final ControllerHandler puppetryHandler = new ControllerHandler(controller);
        // server.getHandler() is the collection or, with BASIC_AUTH, the security handler set by
        // setupHandlers.
        puppetryHandler.setHandler(server.getHandler());

        // prepend filter handler
        final WrapperHandler wrapperHandler = new WrapperHandler();
        wrapperHandler.setHandler(puppetryHandler);
        server.setHandler(wrapperHandler);

        // start all handlers
        for (final HttpContext context : httpContexts) {
            try {
                setContextRunning(context, true);
            } catch (Exception e) {
                logger.error("", e);
            }
        }

        // only the first context's server needs to be started
        for (final HttpContext context : httpContexts) {
            // The cached thread pool becomes the executor of the first context's HttpServer only;
            // with an empty list the loop body never runs.
            context.getServer().setExecutor(Executors.newCachedThreadPool());
            context.getServer().start();
            break;
        }

        return server;
    }

    private void addConnector(Server server, URL url, AuthenticationMechanism authMechanism) {
        // BASIC_AUTH and WITHOUT_CLIENT_AUTH both get TLS without a client certificate,
        // CLIENT_AUTH demands one, and NONE gets plain HTTP. A null mechanism makes the switch
        // throw NullPointerException.
        switch (authMechanism) {
            case NONE:
                server.addConnector(createHttpConnector(server, url));
                break;
            case BASIC_AUTH:
                server.addConnector(createSslConnector(server, url, false));
                break;
            case CLIENT_AUTH:
                server.addConnector(createSslConnector(server, url, true));
                break;
            case WITHOUT_CLIENT_AUTH:
                server.addConnector(createSslConnector(server, url, false));
                break;
        }
    }

    /**
     * Setup the handlers specified in the {@link AuthenticationMechanism}
     * @param server HTTP server to setup connection and security for
     * @param url orginary service URL, may be HTTPS
     * @param oHttpUrl raw HTTP Binding (optionally present)
     * @param authMechanism authentication mechanism ot be used
     * @param contexts The context handler collection
     * @return The {@link com.sun.net.httpserver.HttpContext} s per service
     */
    private List<HttpContext> setupHandlers(Server server, URL url, Optional<URL> oHttpUrl,
        AuthenticationMechanism authMechanism, ContextHandlerCollection contexts) {
        // Only BASIC_AUTH adds a handler here; the TLS mechanisms are enforced by the connectors
        // built in addConnector. The security handler is inserted between the server and the
        // context collection.
        switch (authMechanism) {
            case NONE:
            case CLIENT_AUTH:
            case WITHOUT_CLIENT_AUTH:
                return createContexts(server, url, oHttpUrl, contexts);
            case BASIC_AUTH:
                List<HttpContext> httpcontexts = createContexts(server, url, oHttpUrl, contexts);
                final SecurityHandler securityHandler = createBasicAuthHandler(controller);
                securityHandler.setHandler(server.getHandler());
                server.setHandler(securityHandler);
                return httpcontexts;
        }
        return null;
    }

    private List<HttpContext> createContexts(Server server, URL url,
        Optional<URL> oHttpUrl, ContextHandlerCollection contexts) {
        // Installing the collection comes first, so the endpoints published below end up behind
        // it.
        server.setHandler(contexts);
        final List<HttpContext> httpContexts = new ArrayList<>();

        // services at core service URL (possibly SSL)
        httpContexts.addAll(publishEndpoints(server, url));

        // Each binding gets its own full set of endpoints: publishEndpoints publishes 16 services,
        // so with a plain-HTTP URL present the list holds 32 contexts.
        if (oHttpUrl.isPresent()) {
            // endpoints for plain HTTP
            httpContexts.addAll(publishEndpoints(server, oHttpUrl.get()));
        }
        return httpContexts;
    }

    protected Server createJettyServer() {
        // Jetty's request threads come from a fixed pool of ten executor threads wrapped in
        // DelegatingThreadPool.
        final ExecutorService executor = Executors.newFixedThreadPool(10);
        final DelegatingThreadPool threadPool = new DelegatingThreadPool(executor);
        final Server server = new Server(threadPool);
        server.addBean(new ScheduledExecutorScheduler());
        server.setDumpAfterStart(false);
        server.setDumpBeforeStop(false);
        // Registers the server with Jetty's JVM shutdown hook, so it is stopped when the process
        // exits.
        server.setStopAtShutdown(true);
        return server;
    }

    /**
     * Creates a url with which all services will be reachable.
     *
     * The url consists of
     *  * the protocol (http),
     *  * the domain / ip,
     *  * the port
     *
     *  <protocol>://<domain/ip>:<port>
     *
     * @return a url for the serviceapi
     */
    public URL getServiceUrl() {
        try {
            final Connector connector = controller.getConnectorConfigurator().getConnector();
            return new URL("http://" + connector.getHost() + ":" + connector.getPort());
        } catch (final Throwable t) {
            // Any Throwable, including a MalformedURLException, leaves through rethrow without
            // being declared.
            throw rethrow(t);
        }
    }

    /**
     * Creates a url with which all services will be reachable over plain HTTP.
     *
     * The url consists of
     *  * the protocol (http),
     *  * the domain / ip,
     *  * the port
     *
     *  <protocol>://<domain/ip>:<port>
     *
     * @return a url for the serviceapi, empty if the service is not open
     */
    public Optional<URL> getHttpUrl() {
        try {
            final Connector connector = controller.getConnectorConfigurator().getConnector();
            // A plain-HTTP binding exists only when the connector's service-open flag is set, and
            // it uses httpPort instead of port.
            if (!connector.isServiceOpen()) {
                return Optional.empty();
            } else {
                return Optional.of(new URL(
                        "http://" + connector.getHost() + ":" + connector.getHttpPort()));
            }
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Wraps the existing Handler tree into a handler bound to the controller.
     */
    protected void wrapWithPuppetryHandler(Server server) {
        // Builds the same ControllerHandler layer that buildServer builds inline; it wraps
        // whatever handler is current, so every inner handler must already be set when it is
        // called.
        final ControllerHandler puppetryHandler = new ControllerHandler(controller);
        puppetryHandler.setHandler(server.getHandler());
        server.setHandler(puppetryHandler);
    }

    /**
     * Wraps the existing Handler tree into a wrapper handler.
     */
    protected void wrapWithFilterHandler(Server server) {
        // Calling this after wrapWithPuppetryHandler gives the same order as buildServer, with
        // WrapperHandler outermost.
        final WrapperHandler wrapperHandler = new WrapperHandler();
        wrapperHandler.setHandler(server.getHandler());
        server.setHandler(wrapperHandler);
    }

    protected ServerConnector createHttpConnector(Server server, URL url) {
        final HttpConfiguration httpConfiguration = createHttpConfiguration();
        final HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);
        final ServerConnector connector = new ServerConnector(server, httpConnectionFactory);
        // URLs from getServiceUrl and getHttpUrl always carry an explicit port, so getPort is not
        // -1 here.
        connector.setHost(url.getHost());
        connector.setPort(url.getPort());
        // Idle plain-HTTP connections are closed after 30 seconds.
        connector.setIdleTimeout(30000);
        return connector;
    }

    /**
     * Creates SSL Server Connector supporting TLS 1.2 and optional client authentication
     * @param server the server the connector belongs to
     * @param url the URL to bind to
     * @param needClientAuth whether clients have to authenticate with a certificate
     * @return A new ServerConnector
     */
    protected ServerConnector createSslConnector(Server server, URL url, boolean needClientAuth) {

        // SSL Context
        SSLContext sslContext = null;
        try {
            // If the context cannot be created, the error is logged and sslContext stays null when
            // it is handed to the factory.
            sslContext = controller.getTlsHelper().createSslContext();
        } catch (IllegalArgumentException | GeneralSecurityException ex) {
            logger.error("Could not establish a SSL Context", ex);
        }

        // SSL Factory
        final SslContextFactory.Server sslFactory = new SslContextFactory.Server();
        sslFactory.setSslContext(sslContext);
        // Null turns off endpoint identification on the server-side factory.
        sslFactory.setEndpointIdentificationAlgorithm(null);

        sslFactory.setNeedClientAuth(needClientAuth);
        // Need and want use the same flag, so with needClientAuth false no client certificate is
        // requested at all.
        sslFactory.setWantClientAuth(needClientAuth);
        // Only TLS 1.2 is offered, together with the listed ECDHE and DHE RSA suites.
        sslFactory.setIncludeProtocols("TLSv1.2");
        sslFactory.setIncludeCipherSuites(
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        sslFactory.setExcludeCipherSuites("\"^.*_(MD5|SHA1)$\"");

        // Factories
        final String tlsVersion = HttpVersion.HTTP_1_1.asString();
        final SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(
                sslFactory, tlsVersion);
        final HttpConnectionFactory httpConnectionFactory =
                createHttpsConnectionFactory(needClientAuth);

        // Assemble ServerConnector
        final ServerConnector connector = new ServerConnector(
                server, sslConnectionFactory, httpConnectionFactory);
        connector.setHost(url.getHost());
        connector.setPort(url.getPort());

        return connector;
    }

    private HttpConnectionFactory createHttpsConnectionFactory(boolean needClientAuth) {
        final Connector connector = controller.getConnectorConfigurator().getConnector();
        final HttpConfiguration httpsConfiguration = createHttpConfiguration();
        httpsConfiguration.setSecureScheme("https");
        // createSslConnector is reached only for the main URL, whose port is this same configured
        // port.
        httpsConfiguration.setSecurePort(connector.getPort());
        // Client-certificate mode uses ClientCertificateCustomizer with the TLS helper; otherwise
        // Jetty's SecureRequestCustomizer marks requests as secure.
        httpsConfiguration.addCustomizer(needClientAuth ?
                new ClientCertificateCustomizer(controller.getTlsHelper()) :
                new SecureRequestCustomizer());
        return new HttpConnectionFactory(httpsConfiguration);
    }

    private HttpConfiguration createHttpConfiguration() {
        // A new configuration is returned on each call, so the HTTPS settings added by
        // createHttpsConnectionFactory do not leak into the plain-HTTP connector.
        final HttpConfiguration httpsConfiguration = new HttpConfiguration();
        httpsConfiguration.setOutputBufferSize(32768);
        httpsConfiguration.setRequestHeaderSize(8192);
        httpsConfiguration.setResponseHeaderSize(8192);
        httpsConfiguration.setSendServerVersion(true);
        // Responses carry the server version but no Date header.
        httpsConfiguration.setSendDateHeader(false);
        return httpsConfiguration;
    }

    protected SecurityHandler createBasicAuthHandler(PuppetryController controller) {
        // Credentials in the realm "BasicAuth" are checked by UserLoginService against the
        // controller.
        final UserLoginService loginService = new UserLoginService("BasicAuth", controller);
        return new BasicAuthSecurityHandler(loginService);
    }

    protected List<HttpContext> publishEndpoints(Server server, URL url) {
        JettyHttpServerProvider.setServer(server);
        // The provider property is set before any endpoint is published, because createHttpContext
        // gets its HttpServer through HttpServer.create.
        System.setProperty("com.sun.net.httpserver.HttpServerProvider",
                JettyHttpServerProvider.class.getName());
        // Turns off the JAX-WS status page for the published endpoints.
        System.setProperty("com.sun.xml.ws.transport.http.HttpAdapter.publishStatusPage", "false");

        // Cleared on every call, so when buildServer publishes both bindings the directory keeps
        // the entries from the second call, under the same names.
        sdsHandler.clearServiceInformations();

        final List<HttpContext> httpContexts = new ArrayList<>();

        // All three card service versions share one schema; version 8.1.2 is served under the name
        // without a version suffix.
        final String cardServiceSchemaSuffix = "/conn/CardService_SOAP.xsd";

        httpContexts.add(publishEndpoint(url,
                "cardservice", new CardService2(controller, new Version(8, 1, 2)), cardServiceSchemaSuffix));
        httpContexts.add(publishEndpoint(url,
                "cardservice811", new CardService2(controller, new Version(8, 1, 1)), cardServiceSchemaSuffix));
        httpContexts.add(publishEndpoint(url,
                "cardservice810", new CardService2(controller, new Version(8, 1, 0)), cardServiceSchemaSuffix));
        httpContexts.add(publishEndpoint(url,
                "eventservice", new EventServiceEndpoint(controller), "/conn/EventService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "cardterminalservice", new CardTerminalServiceImpl(controller), "/conn/CardTerminalService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "certificateservice", new CertificateServiceImpl(controller), "/conn/CertificateService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "encryptionservice", new EncryptionServiceEndpoint(controller), "/conn/EncryptionService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "signatureservice", new SignatureServiceEndpoint(controller), "/conn/SignatureService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "vsdservice", new VsdServiceEndpoint(controller), "/conn/vsds/VSDService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "kvkservice", new KvkServiceEndpoint(controller), "/conn/vsds/KvkService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "nfdmservice", new NFDServiceImpl(controller), "/conn/nfds/NFDService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "dpeservice", new DpeService(controller), "/conn/nfds/DPEService_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "amtsservice", new AmtsWebService(controller), "/conn/amtss/AMTSService_SOAP.xsd"));
        // The authentication signature service is validated against the same schema as the
        // signature service.
        httpContexts.add(publishEndpoint(url,
                "authsignatureservice", new AuthSignatureWebService(controller), "/conn/SignatureService_SOAP.xsd"));

        // Both STS endpoints are validated against the WS-Trust 1.3 schema.
        httpContexts.add(publishEndpoint(url,
                "iidpauthactiveclientservice", new ActiveClientStsService(controller), "/ext/ws-trust-1.3_SOAP.xsd"));
        httpContexts.add(publishEndpoint(url,
                "ilocalidpservice", new LocalIdpStsService(controller), "/ext/ws-trust-1.3_SOAP.xsd"));

        return httpContexts;
    }

    private HttpContext publishEndpoint(URL url, String name,
                                             Object impl, String schemaLocation) {
        try {
            final Endpoint endpoint = Endpoint.create(impl);
            final Binding binding = endpoint.getBinding();
            // Handlers run in the order they are added: schema validation first (when enabled),
            // then CallContextSoapHandler, then SecurityHeaderHandler.
            @SuppressWarnings("rawtypes")
            final List handlerChain = binding.getHandlerChain();
            // NOTE: install schema validation before the other handlers
            final URL resource = getClass().getResource(schemaLocation);
            if (resource != null) {
                // Validation is skipped in two cases: the schema resource is not on the classpath
                // (logged as an error), or the licence reports the NO_SOAP_SCHEMA_VAL feature as
                // available.
                if (!LicenceManager.getInstance().isFeatureAvailable(
                        "de.prinotor.kops",
                        ProductInfo.Features.NO_SOAP_SCHEMA_VAL.code())) {
                    handlerChain.add(new SchemaValidationHandler(resource, ConError.E4000_SYNTAX));
                }
            } else {
                logger.error("Unable to resolve requested resource {}. Schema validation will be skipped", schemaLocation);
            }
            handlerChain.add(new CallContextSoapHandler(controller));
            handlerChain.add(new SecurityHeaderHandler());
            // Writing the modified list back is what puts the handlers on the binding.
            binding.setHandlerChain(handlerChain);
            final HttpContext context = createHttpContext(new URL(url, name).toExternalForm().replace("https", "http"));
            // The endpoint is published into a stopped context; buildServer starts it once the
            // handler tree is complete.
            endpoint.publish(context);

            // Only implementations of ServiceEndpointVersionInfo get a directory entry; the others
            // are published without one.
            if (impl instanceof ServiceEndpointVersionInfo) {
                sdsHandler.addServiceInformation(name, (ServiceEndpointVersionInfo) impl);
            }

            return context;
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    public HttpContext createHttpContext(String urlStr) {
        try {
            // URL / socket
            URL url = new URL(urlStr);
            int port = url.getPort();
            // A URL without a port falls back to its scheme's default, 80 for http.
            if (port == -1) {
                port = url.getDefaultPort();
            }
            InetSocketAddress addr = new InetSocketAddress(url.getHost(), port);
            if (logger.isDebugEnabled()) {
                logger.debug("Creating new HTTP Server at " + addr);
            }
            // A backlog of 0 leaves the queue length to the system default.
            HttpServer server = HttpServer.create(addr, 0);

            // create context
            String path = url.toURI().getPath();
            if (logger.isDebugEnabled()) {
                logger.debug("Creating HTTP Context at = " + path);
            }
            HttpContext context = server.createContext(path);
            // The context is returned stopped; buildServer starts it after the wrappers are
            // installed.
            setContextRunning(context, false);
            if (logger.isDebugEnabled()) {
                logger.debug("HTTP server started = " + addr);
            }
            return context;
        } catch (Exception e) {
            logger.error("HTTP server start failed", e);
            // Every failure, including a malformed URL, reaches the caller as
            // IllegalStateException after being logged.
            throw new IllegalStateException(e);
        }
    }

    private void setContextRunning(HttpContext context, boolean running) {
        try {
            // Jetty's handler behind an SPI context is reached by reflection on the non-public
            // getJettyContextHandler, so the context must be a JettyHttpContext or invoke throws.
            final Method method = JettyHttpContext.class.getDeclaredMethod("getJettyContextHandler");
            method.setAccessible(true);
            final HttpSpiContextHandler handler = (HttpSpiContextHandler)method.invoke(context);

            if (running) {
                handler.start();
            } else {
                handler.stop();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private ServletContextHandler createServletHandler() {
        // A Jersey servlet at "/" with session support serves the service directory handler and
        // the passive client endpoint for every path not claimed by a service context.
        final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        final ResourceConfig resourceConfig = new ResourceConfig()
                .register(sdsHandler)
                .register(new PassiveClientEndpoint(controller));
        final ServletContainer container = new ServletContainer(resourceConfig);
        final ServletHolder holder = new ServletHolder(container);
        // Init order 0 makes the servlet initialise when the context starts, not on its first
        // request.
        holder.setInitOrder(0);
        // Lists the Jackson JAX-RS provider packages for Jersey to scan.
        holder.setInitParameter("jersey.config.server.provider.packages",
            "org.codehaus.jackson.jaxrs" + ";" +
            "com.fasterxml.jackson.jaxrs.json");
        handler.addServlet(holder, "/*");
        return handler;
    }

    protected void startServiceDirectory() {
        // start calls this only after server.start has returned; it starts the controller's event
        // service controller.
        controller.getEventServiceController().start();
    }

    @Override
    public void setRunning(boolean isConnectorEnabled) {
        try {
            // Acts only on a change of state: on while server is null, or off while it is set;
            // every other combination does nothing.
            if (isConnectorEnabled && server == null) {

                logger.debug("Switch the connector on");
                if (restarter != null) {
                    // With a ServiceManager, switching on also restarts LDAP, mail and SDS;
                    // without one, only the server starts.
                    restarter.restart(this);
                } else {
                    start();
                }
            } else if (!isConnectorEnabled && server != null) {
                logger.debug("Switch the connector off");
                stop();
            }
        } catch (IllegalStateException e) {
            logger.error("Could not switch the connector on/off [{}]", isConnectorEnabled, e);
            throw e;
        } catch (Exception e) {
            logger.error("Could not switch the connector on/off [{}]", isConnectorEnabled, e);
            throw new IllegalStateException("Could not switch the connector on/off", e);
        }
    }

    /**
     * Rethrows any throwable without having to declare checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not, is
        // thrown as it is; the method never returns, and its RuntimeException return type only
        // lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
