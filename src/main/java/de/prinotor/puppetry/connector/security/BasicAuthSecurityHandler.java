/*
 * Configures the Jetty constraint handler at construction: one mapping over all paths to a
 * constraint that demands authentication with role "user", the basic authenticator, and the given
 * login service, whose name also becomes the realm.
 */
package de.prinotor.puppetry.connector.security;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Requires HTTP basic authentication against the given login service for every path. The login
 * service grants the role "user" to every client system it accepts.
 */
public class BasicAuthSecurityHandler extends ConstraintSecurityHandler {

    public BasicAuthSecurityHandler(LoginService loginService) {
        final Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);

        final ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);

        setAuthenticator(new BasicAuthenticator());
        setLoginService(loginService);
        setRealmName(loginService.getName());
        addConstraintMapping(mapping);
    }
}
