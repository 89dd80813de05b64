/*
 * Collects the settings for a JAX-WS port through a fixed chain of steps and then writes them onto
 * a BindingProvider. The step interfaces make a caller go endpoint, then TLS socket factory, then
 * credentials, then timeouts, before build, and each step stores its value in a protected field
 * and returns this. Subclasses implement build by creating a port and passing it to applySettings,
 * which reads all fields at once, so every step must have run before build.
 */
package de.prinotor.dranovia.commons.port;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.builder.Builder;
import de.prinotor.commons.builder.mandatory.EndpointStep;
import de.prinotor.commons.builder.optional.CredentialsStep;
import de.prinotor.commons.builder.optional.SslSocketFactoryStep;
import de.prinotor.commons.builder.optional.TimeoutStep;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.commons.ws.BindingProviders;

import java.net.URL;
import java.util.Optional;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.ws.BindingProvider;

public abstract class PortBuilder<PT> implements Builder<PT>,
        EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<PT>>>>>,
        CredentialsStep<TimeoutStep<Builder<PT>>>,
        SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<PT>>>>,
        TimeoutStep<Builder<PT>> {

    protected URL                     endpoint;
    /**
     * Unlike the other settings this has no default, so it stays null until sslSocketFactory is
     * called, and applySettings relies on that call having been made.
     */
    protected Optional<? extends SSLSocketFactory> sslSocketFactory;
    protected int                     connectTimeout = 10000;
    protected int                     readTimeout    = 10000;
    protected Optional<String>        username       = Optional.empty();
    protected Optional<String>        password       = Optional.empty();

    


    @Override
    public @NonNull SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<PT>>>> endpoint(@NonNull URL endpoint){
    	assert endpoint != null;
    	this.endpoint = endpoint;
    	return this;
    }

    @Override
    public @NonNull CredentialsStep<TimeoutStep<Builder<PT>>> sslSocketFactory(@NonNull Optional<? extends SSLSocketFactory> sslSocketFactory){
    	this.sslSocketFactory = Validator2.NullPointerValidator.notNull(sslSocketFactory);
    	return this;
    }

    @Override
    public TimeoutStep<Builder<PT>> credentials(Optional<String> username, Optional<String> password) {
        this.username = Validator2.NullPointerValidator.notNull(username);
        this.password = Validator2.NullPointerValidator.notNull(password);
        return this;
    }

    @Override
    public @NonNull Builder<PT> timeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        return this;
    }


    /**
     * Changes the given provider in place and returns that same provider.
     */
    protected BindingProvider applySettings(
        BindingProvider provider) {
        // Mandatory settings
    	assert endpoint != null;
        BindingProviders.setEndpoint(Validator2.NullPointerValidator.notNull(provider), endpoint);

        // optional settings
        assert sslSocketFactory != null;
        sslSocketFactory.ifPresent(tlsFactory->BindingProviders.setSslSocketFactory(provider, tlsFactory));
        assert username != null;
        assert password != null;
        // Credentials are applied only when a username is present; a missing password then becomes
        // an empty string, and a password without a username is ignored.
        username.ifPresent(u->BindingProviders.setCredentials(provider, u, password.orElse("")));
        BindingProviders.setTimeouts(provider, this.connectTimeout, this.readTimeout);

        return provider;
    }
}
