/*
 * Runs an embedded Jetty server that serves a Jersey REST application, a static web application
 * and static Swagger files, all under /KoPS2.1, behind a rewrite handler that redirects the bare
 * root. start() builds a ContextHandlerCollection from addHandlers, binds a new Server to the host
 * and port of the given URL, wraps the collection through setUpHandlers and starts it; stop()
 * stops that server and drops it. The starting and stopping flags make a start or stop call fail
 * while the other operation is still running. Subclasses can change the layout by overriding
 * addHandlers, setUpHandlers and getContextPath.
 */
package de.prinotor.puppetry;

import de.prinotor.puppetry.controller.BackupController;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.rest.AMTSCardEndpoint;
import de.prinotor.puppetry.rest.BackupEndpoint;
import de.prinotor.puppetry.rest.ClientConfigEndpoint;
import de.prinotor.puppetry.rest.ClientSystemConfigEndpoint;
import de.prinotor.puppetry.rest.ConnectorConfigEndpoint;
import de.prinotor.puppetry.rest.HealthCardConfigEndpoint;
import de.prinotor.puppetry.rest.InsuredCardConfigEndpoint;
import de.prinotor.puppetry.rest.KomLeCardEndpoint;
import de.prinotor.puppetry.rest.LicenceEndpoint;
import de.prinotor.puppetry.rest.LogEndpoint;
import de.prinotor.puppetry.rest.NFDCardEndpoint;
import de.prinotor.puppetry.rest.ProfileEndpoint;
import de.prinotor.puppetry.rest.QesCardEndpoint;
import de.prinotor.puppetry.rest.RuntimeEndpoint;
import de.prinotor.puppetry.rest.ServiceHookConfigEndpoint;
import de.prinotor.puppetry.rest.SystemEndpoint;
import de.prinotor.puppetry.rest.TBAuthConfigEndpoint;
import de.prinotor.puppetry.rest.TerminalConfigEndpoint;
import de.prinotor.puppetry.rest.TestCaseEndpoint;

import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyServerRunner implements ServerLifecycle {

	private static final Logger log = LoggerFactory.getLogger(JettyServerRunner.class);

	private final PuppetryController controller;
	private final BackupController backupController;

	/**
	 * Only the host and port are read from this URL; its path and protocol play no part in
	 * binding.
	 */
	private final URL url;

	/**
	 * Null before the first start and after stop; each start call assigns a new instance.
	 */
	private Server server;

	/**
	 * Each flag is true only for the length of its method and is reset in a finally block, so a
	 * failed start or stop does not leave it set.
	 */
	private boolean starting;
	private boolean stopping;

	public JettyServerRunner(PuppetryController controller, BackupController backupController, URL url) {
		this.controller = controller;
		this.backupController = backupController;

		this.url = url;
	}

	@Override
	@SneakyThrows
	public void start() {
		if (starting || stopping) {
			if (starting) {
				throw new IllegalStateException("The server is still booting. Please wait till the booting is completed.");
			}
			else {
				throw new IllegalStateException("The server is still shutting down. Please wait till it is shut down completely.");
			}
		}

		try {
			starting = true;

			final ContextHandlerCollection contexts = new ContextHandlerCollection();

			//hold all handler
			final List<Handler> handlers = new ArrayList<>();
			addHandlers(handlers);
			// Jetty picks the context whose path is the longest prefix of the request, so
			// /KoPS2.1/web and /KoPS2.1/swagger reach the resource handlers and every other
			// /KoPS2.1 path reaches Jersey.
			contexts.setHandlers(handlers.toArray(new Handler[handlers.size()]));

			this.server = new Server(new InetSocketAddress(url.getHost(), url.getPort()));

			setUpHandlers(this.server, contexts);

			try {
				this.server.start();
			}
			catch (Exception ex) {
				log.error("Error starting the services.", ex);
				// The exception is logged and then rethrown; @SneakyThrows lets the checked
				// exception pass without a throws clause.
				throw ex;
			}
		}
		finally {
			starting = false;
		}
	}

	@Override
	@SneakyThrows
	public void stop() {
		if (starting || stopping) {
			if (starting) {
				throw new IllegalStateException("The server is still booting. Please wait till the booting is completed.");
			}
			else {
				throw new IllegalStateException("The server is still shutting down. Please wait till it is shut down completely.");
			}
		}

		try {
			stopping = true;

			if (this.server != null) {
				// A graceful shutdown waits at most 2000 ms for open work before Jetty stops hard.
				this.server.setStopTimeout(2000L);
				this.server.stop();
			}

			// Also runs when no server exists, so a second stop call does nothing; if
			// server.stop() throws, this line is skipped and the reference is kept.
			this.server = null;
		}
		finally {
			stopping = false;
		}
	}

	protected void setUpHandlers(final Server server, final ContextHandlerCollection contexts) {
		// The rewrite handler sits outside all contexts, so its rule is checked before any context
		// is chosen.
		final RewriteHandler rewrite = createRedirectHandler("/KoPS2.1/web");
		rewrite.setHandler(contexts);

		server.setHandler(rewrite);
	}

	protected void addHandlers(final List<Handler> handlers) {
		//Jersey
		handlers.add(createJerseyContext());

		//Web application
		handlers.add(createResourceHandler("/KoPS2.1/web", "/de/prinotor/puppetry/web"));

		//Swagger
		handlers.add(createResourceHandler("/KoPS2.1/swagger", "/de/prinotor/puppetry/swagger"));
	}

	protected static RewriteHandler createRedirectHandler(final String destination) {
		final RewriteHandler re = new RewriteHandler();
		re.setRewriteRequestURI(true);
		re.setRewritePathInfo(false);
		// The rewritten URI replaces the request URI, path info stays as it was, and the path the
		// client asked for is kept under the request attribute requestedPath.
		re.setOriginalPathAttribute("requestedPath");

		final RedirectPatternRule redirect = new RedirectPatternRule();
		// Under Jetty's path-spec matching an empty pattern matches only "/", so only a request
		// for the server root is redirected to the destination.
		redirect.setPattern("");
		redirect.setLocation(destination);
		re.addRule(redirect);

		return re;
	}

	protected static ContextHandler createResourceHandler(final String contextPath, final String resourceBasePath) {
		final ContextHandler ch = new ContextHandler();
		ch.setContextPath(contextPath);

		final ResourceHandler rh2 = new ResourceHandler();
		// The base directory is looked up on the classpath with resource caching on, so the files
		// are served from inside the application's jar or classes.
		rh2.setBaseResource(Resource.newClassPathResource(resourceBasePath, true,false));
		ch.setHandler(rh2);

		return ch;
	}

	protected ServletContextHandler createJerseyContext() {
		// The SESSIONS option adds HTTP session support to this context.
		final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(getContextPath());

		// Each endpoint is registered as one ready-made instance, so all requests share it and the
		// controller passed in; MultiPartFeature enables multipart uploads and the OpenApiResource
		// serves the API description from the same servlet.
		final ResourceConfig config = new ResourceConfig()
				.register(new AMTSCardEndpoint(controller))
				.register(new BackupEndpoint(backupController, controller))
				.register(new ClientConfigEndpoint(controller))
				.register(new ClientSystemConfigEndpoint(controller))
				.register(new ConnectorConfigEndpoint(controller))
				.register(new HealthCardConfigEndpoint(controller))
				.register(new InsuredCardConfigEndpoint(controller))
				.register(new KomLeCardEndpoint(controller))
				.register(new LicenceEndpoint())
				.register(new LogEndpoint(controller))
				.register(new NFDCardEndpoint(controller))
				.register(new ProfileEndpoint(controller))
				.register(new QesCardEndpoint(controller))
				.register(new RuntimeEndpoint(controller))
				.register(new ServiceHookConfigEndpoint(controller))
				.register(new SystemEndpoint(controller))
				.register(new TBAuthConfigEndpoint(controller))
				.register(new TerminalConfigEndpoint(controller))
				.register(new TestCaseEndpoint(controller))
				.register(MultiPartFeature.class)
				.register(createOpenApiResource());

		final ServletContainer sc = new ServletContainer(config);
		final ServletHolder holder = new ServletHolder(sc);
		// Init order 0 makes Jersey start together with the context rather than on the first
		// request.
		holder.setInitOrder(0);
		holder.setInitParameter("jersey.config.server.provider.packages", "org.codehaus.jackson.jaxrs;com.fasterxml.jackson.jaxrs.json");
		holder.setInitParameter("jersey.config.server.provider.classnames", MultiPartFeature.class.getName());

		// Every path below the context path goes to the Jersey servlet.
		context.addServlet(holder, "/*");

		return context;
	}

	private OpenApiResource createOpenApiResource() {
		final OpenAPI oas = new OpenAPI();

		final Info info = new Info()
				.title("KoPS2.1 Restinterface")
				.description("Das Rest-Interface mit den KoPS gesteuert werden kann")
				.contact(new Contact().email("info@support.example"));
		// This server URL is fixed text and does not follow an override of getContextPath.
		oas.addServersItem(new io.swagger.v3.oas.models.servers.Server().url("/KoPS2.1/").description("Host"));
		oas.info(info);

		SwaggerConfiguration oasConfig = new SwaggerConfiguration()
				.openAPI(oas)
				.prettyPrint(true)
				.resourcePackages(Stream.of("de.prinotor.puppetry.rest").collect(Collectors.toSet()));

		OpenApiResource openApiResource = new OpenApiResource();
		openApiResource.setOpenApiConfiguration(oasConfig);

		return openApiResource;
	}

	/**
	 * Used only for the Jersey context; the redirect target and the web and Swagger paths spell
	 * out /KoPS2.1 themselves.
	 */
	protected String getContextPath() {
		return "/KoPS2.1";
	}

}
