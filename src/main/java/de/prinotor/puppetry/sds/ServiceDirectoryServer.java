/*
 * Builds the Jetty server that hosts only the service directory handler, choosing a plain HTTP or
 * a TLS connector from the scheme of the given service URL. For https, the authentication
 * mechanism from the controller's TLS helper decides whether the TLS connector requires client
 * certificates and whether requests first pass a basic-auth handler. The connector and security
 * helpers come from the base class.
 */
package de.prinotor.puppetry.sds;

import de.prinotor.puppetry.ConnectorServer;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;

import java.net.URL;

import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDirectoryServer extends ConnectorServer {

	private static final Logger LOG = LoggerFactory.getLogger(ServiceDirectoryServer.class);

	private final URL serviceUrl;

	public ServiceDirectoryServer(PuppetryController controller, ConnectorServiceDirectoryHandler sdsHandler,
			URL serviceUrl) {
		super(controller, sdsHandler);
		this.serviceUrl = serviceUrl;
	}

	@Override
	public URL getServiceUrl() {
		return this.serviceUrl;
	}

	@Override
	protected Server buildServer() {
		Server jettyServer = createJettyServer();

		// ## Service DIRECTORY (SDS)
		LOG.debug("Starting SDS in HTTP(S) mode using service URL [{}].", serviceUrl);

		ContextHandlerCollection handlerCollection = new ContextHandlerCollection();
		handlerCollection.addHandler(this.getSdsHandler().createRestHandler());

		// The scheme comparison ignores case, so HTTPS and https both take the TLS branch.
		if (serviceUrl.getProtocol().equalsIgnoreCase("https")) {
			// Prepare the Jetty server and initialize it
			AuthenticationMechanism authMech = this.getController().getTlsHelper().getAuthenticationMechanism();
			switch (authMech) {
			case BASIC_AUTH:
				jettyServer.addConnector(createSslConnector(jettyServer, serviceUrl, false));
				jettyServer.setHandler(handlerCollection);
				SecurityHandler basicAuthHandler = createBasicAuthHandler(getController());
				// The handler collection must be set first so it can be read back and wrapped; the
				// wrapper then replaces it, and requests pass authentication before reaching the
				// directory.
				basicAuthHandler.setHandler(jettyServer.getHandler());
				jettyServer.setHandler(basicAuthHandler);
				break;
			case CLIENT_AUTH:
				jettyServer.addConnector(createSslConnector(jettyServer, serviceUrl, true));
				jettyServer.setHandler(handlerCollection);
				break;
			case NONE:
			case WITHOUT_CLIENT_AUTH:
				jettyServer.addConnector(createSslConnector(jettyServer, serviceUrl, false));
				jettyServer.setHandler(handlerCollection);
				break;
			// A mechanism not listed above adds neither a connector nor a handler to the server.
			default:
				break;
			}
		} else {
			jettyServer.addConnector(createHttpConnector(jettyServer, serviceUrl));
			jettyServer.setHandler(handlerCollection);
		}

		return jettyServer;
	}

	/**
	 * No extra startup step is done for the directory server.
	 */
	@Override
	protected void startServiceDirectory() {
	}

	protected void applyHandlerCollection(Server server, ContextHandlerCollection handlerCollection) {
		server.setHandler(handlerCollection);
	}

}
