/*
 * Writes settings into the request context of a JAX-WS port: endpoint address, HTTPS socket
 * factory, basic-auth credentials and timeouts. Each setter puts its keys into the context map, so
 * the values hold for the requests the port sends afterwards. Calling a setter again overwrites
 * the earlier value.
 */
package de.prinotor.commons.ws;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.UtilityClass;

import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.ws.BindingProvider;

import com.sun.xml.ws.developer.JAXWSProperties;

/**
 * Sets the request context of JAX-WS client ports (JAX-WS RI).
 */
@UtilityClass
public enum BindingProviders {
    /**
     * No constants, so the enum cannot be instantiated and serves only as a holder of static
     * helpers.
     */
    ;

    /**
     * Returns the port's request context, the map the port reads when it sends later requests, so
     * the puts below change the port itself.
     */
    private static Map<String, Object> context(final BindingProvider provider) {
        return provider.getRequestContext();
    }

    /**
     * Sets the address the port sends its requests to.
     */
    public static void setEndpoint(final @NonNull BindingProvider provider, final @NonNull URL endpoint) {
        // The address is stored as a String, the form the standard endpoint property is read in.
        context(provider).put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint.toString());
    }

    /**
     * Sets the socket factory used for HTTPS requests of the port.
     */
    public static void setSslSocketFactory(final @NonNull BindingProvider provider, final @NonNull SSLSocketFactory factory) {
        context(provider).put(JAXWSProperties.SSL_SOCKET_FACTORY, factory);
    }

    /**
     * Sets the HTTP basic authentication credentials of the port.
     */
    public static void setCredentials(final @NonNull BindingProvider provider, final @NonNull String username, final @NonNull String password) {
        context(provider).put(BindingProvider.USERNAME_PROPERTY, username);
        context(provider).put(BindingProvider.PASSWORD_PROPERTY, password);
    }

    /**
     * Sets the connect and the read (request) timeout of the port, in milliseconds.
     */
    public static void setTimeouts(final @NonNull BindingProvider provider, final int connectTimeout, final int readTimeout) {
        // Both timeouts are stored as boxed Integer milliseconds under keys of the JAX-WS RI;
        // REQUEST_TIMEOUT carries the read timeout.
        context(provider).put(JAXWSProperties.CONNECT_TIMEOUT, connectTimeout);
        context(provider).put(JAXWSProperties.REQUEST_TIMEOUT, readTimeout);
    }
}
