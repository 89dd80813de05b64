/*
 * Authenticates logins against configured clients. login asks the controller's TLS helper for
 * clients whose stored password matches the submitted credentials, builds a read-only Subject, and
 * registers the matched clients in ClientSessions. validate checks again that the user name still
 * maps to a client through the connector, and logout clears the sessions. Failed logins are
 * written to the call log.
 */
package de.prinotor.puppetry.connector.security;

import de.prinotor.puppetry.controller.ClientSessions;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;

import java.util.List;
import java.util.function.Predicate;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.security.Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentfiziert den Benutzer anhand des Bezeichners und des Passwortes.
 * 
 */
public class UserLoginService implements LoginService {

	private static final Logger logger = LoggerFactory.getLogger(UserLoginService.class);

	protected final String realm;

	protected final PuppetryController controller;

	protected IdentityService identityService = new DefaultIdentityService();

	public UserLoginService(String realm, PuppetryController controller) {
		super();
		this.realm = realm;
		this.controller = controller;
	}

	@Override
	public String getName() {
		return realm;
	}

	@Override
	public UserIdentity login(String username, Object credentials, ServletRequest request) {

		// Passed to the helper so that each stored password is wrapped as a Jetty Credential and
		// checked against the credentials object the authenticator supplied.
		Predicate<String> checkCredentialsFunction = pw -> {
			Credential credential = Credential.getCredential(pw);
			return credential.check(credentials);
		};

		List<RuntimeClient> clients = controller.getTlsHelper().findClientsByUsernameAndPassword(username, checkCredentialsFunction);

		// client gefunden, dann merken
		if (clients.size() > 0) {
			// Only the first match supplies the client configuration, while all matches are
			// registered below.
			RuntimeClient runtimeClient = clients.get(0);

			ClientSystem clientSystem = controller.getClientManager().getClientSystem(runtimeClient.getClientConfig());

			AuthenticationData authenticationData;

			// The password put into the identity comes from the client system's own authentication
			// data when it overrides the default, and otherwise from the helper's defaults, never
			// from the submitted credentials.
			if (clientSystem.isAuthenticationDataOverride()) {
				authenticationData = clientSystem.getAuthenticationData();
			} else {
				authenticationData = controller.getTlsHelper().getDefaultAuthenticationData();
			}

			// das Passwort aus den Authentifizierungsdaten herausfinden
			Credential c = Credential.getCredential(authenticationData != null ? authenticationData.getPassword() : null);

			AbstractLoginService.UserPrincipal principal = new AbstractLoginService.UserPrincipal(username, c);

			Subject subject = new Subject();
			subject.getPrincipals().add(principal);
			subject.getPrivateCredentials().add(c);

			// Read-only, so the principal and the credential can't be changed once the subject is
			// handed to Jetty.
			subject.setReadOnly();

			ClientSessions.register(clients);

			// Every authenticated client gets the single role user.
			return identityService.newUserIdentity(subject, principal, new String[] { "user" });
		} else {
			StringBuffer requestUrl = null;

			if (request instanceof HttpServletRequest) {
				requestUrl = ((HttpServletRequest) request).getRequestURL();
			}

			String message = String.format("Die Anfrage von Remote-Host %s:%s wurde wegen einer fehlerhaften Authentifizierung (Benutzername/Passwort) abgewiesen. [URL : %s]",
			        request.getRemoteHost(), request.getRemotePort(), requestUrl);

			controller.getCallLogController().addMessage(message);

			// Returning null tells Jetty that the login failed.
			return null;
		}
	}

	@Override
	public boolean validate(UserIdentity user) {
		String username = user.getUserPrincipal().getName();

		// Succeeds as long as the connector knows at least one client with this user name.
		return controller.getConnector().findClientByUsername(username).size() > 0;
	}

	@Override
	public IdentityService getIdentityService() {
		return identityService;
	}

	@Override
	public void setIdentityService(IdentityService service) {
		this.identityService = service;
	}

	@Override
	public void logout(UserIdentity user) {
		logger.debug("logout {}", user);
		// Clears all registered sessions, whichever user is passed.
		ClientSessions.unregisterAll();
	}

}
