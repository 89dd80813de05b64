/*
 * Builds, starts and stops one in-memory LDAP directory for a given base DN. start merges schema
 * LDIF files and opens a plain listener and a TLS listener on the configured ports. It also limits
 * requests to bind, search, abandon and unbind, forwards the access log to the call log
 * controller, creates the base entry and begins listening. Any failure along the way is logged and
 * swallowed, so callers see it only through getServer, which stays null if the server was never
 * constructed. stop can be called at any time and does nothing before a server exists.
 */
package de.prinotor.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFException;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import de.prinotor.puppetry.controller.CallLogController;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapServerHolder {

    private final static Logger LOG = LoggerFactory.getLogger(LdapServerHolder.class);

    private final String baseDn;
    private final int ldapsPort;
    private final int ldapPort;

    /**
     * Null until start gets as far as constructing the server; if a later step fails, it holds a
     * server that is not listening.
     */
    private InMemoryDirectoryServer server;

    public LdapServerHolder(final String baseDn, int ldapsPort, int ldapPort) {
        this.baseDn = baseDn;
        this.ldapsPort = ldapsPort;
        this.ldapPort = ldapPort;
    }

    public void start(final CallLogController controller) {
        try {

            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
            // Relative paths resolve against the process working directory, so start has to run
            // from the directory that contains conf. A file that cannot be read or parsed ends
            // start through the catch block.
            Schema s = Schema.mergeSchemas(
                    Schema.getSchema("./conf/ldap/00-core.ldif"),
                    Schema.getSchema("./conf/ldap/01-pwpolicy.ldif"),
                    Schema.getSchema("./conf/ldap/02-config.ldif"),
                    Schema.getSchema("./conf/ldap/03-changelog.ldif"),
                    Schema.getSchema("./conf/ldap/03-pwpolicyextension.ldif"),
                    Schema.getSchema("./conf/ldap/03-rfc2713.ldif"),
                    Schema.getSchema("./conf/ldap/03-rfc2714.ldif"),
                    Schema.getSchema("./conf/ldap/03-rfc2739.ldif"),
                    Schema.getSchema("./conf/ldap/03-rfc2926.ldif"),
                    Schema.getSchema("./conf/ldap/03-rfc3112.ldif"),
                    Schema.getSchema("./conf/ldap/03-rfc3712.ldif"),
                    Schema.getSchema("./conf/ldap/03-uddiv3.ldif"),
                    Schema.getSchema("./conf/ldap/04-rfc2307bis.ldif"),
                    Schema.getSchema("./conf/ldap/05-rfc4876.ldif"),
                    Schema.getSchema("./conf/ldap/05-samba.ldif"),
                    Schema.getSchema("./conf/ldap/05-solaris.ldif"),
                    Schema.getSchema("./conf/ldap/06-compat.ldif"),
                    Schema.getSchema("./conf/ldap/99-user.ldif"),
                    Schema.getSchema("./conf/ldap/99-vzdSchema-SearchView.ldif")
            );
            config.setSchema(s);

            // The same keystore file serves as the server's key store and as the trust store for
            // both the server and the client side. getCanonicalPath turns the relative path into
            // an absolute one.
            String tsPath = new File("conf/ldap/ldap.jks").getCanonicalPath();

            SSLUtil serverSSLUtil = new SSLUtil(
                    new KeyStoreKeyManager(tsPath, "changeit".toCharArray()),
                    new TrustStoreTrustManager(tsPath)
            );

            SSLUtil clientSSLUtil = new SSLUtil(
                    new TrustStoreTrustManager(tsPath));

            InMemoryListenerConfig listenerConfig = InMemoryListenerConfig.createLDAPSConfig(
                    "LDAPS", // Listener name
                    null, // Listen address.  (null = wildcard).
                    ldapsPort, // Listen port (0 = automatically choose an available port).
                    serverSSLUtil.createSSLServerSocketFactory(),
                    clientSSLUtil.createSSLSocketFactory());

            InMemoryListenerConfig normalConfig = InMemoryListenerConfig.createLDAPConfig("LDAP", ldapPort);

            // Both listeners run side by side, one unencrypted on ldapPort and one using TLS on
            // ldapsPort.
            config.setListenerConfigs(normalConfig, listenerConfig);
            config.setAccessLogHandler(new LdapLogHandler(controller));

            OperationType[] allowed = {
                    OperationType.BIND,
                    OperationType.SEARCH,
                    OperationType.ABANDON,
                    OperationType.UNBIND
            };
            // Client requests of any type not listed here, add and modify among them, are
            // rejected.
            config.setAllowedOperationTypes(allowed);

            OperationType[] bindRequired = {
                    OperationType.DELETE
            };

            // Provide the operation types for which requests must be authenticated.
            config.setAuthenticationRequiredOperationTypes(bindRequired);

            server = new InMemoryDirectoryServer(config);
            // The base entry is created before listening starts, because entries below the base DN
            // need it as their parent.
            server.add(new AddRequest(baseDn, new Attribute("objectClass", "domain")));
            server.startListening();

        } catch (LDAPException | LDIFException | IOException | GeneralSecurityException e) {
            LOG.error("Fehler beim Starten des LDAP", e);
        }
    }

    public void stop() {
        if (server != null) {
            // Passing true also closes client connections that are still open.
            server.shutDown(true);
        }
    }

    public InMemoryDirectoryServer getServer() {
        return server;
    }
}
