/*
 * Runs an LDAP directory for the connector and fills it with directory data taken from the SMCB
 * cards that use the KOM_LE application. The constructor builds the server holder from the
 * connector's ports and starts it only when the connector is online, while start can also be
 * called later. start hands the call log controller to the holder before loading the entries, and
 * addVzdData does nothing but log an error if the holder has no server.
 */
package de.prinotor.puppetry.controller.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;

import de.prinotor.ldap.LdapServerHolder;
import de.prinotor.ldap.VzdLdapEntries;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.SMCB;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapController {
    private static final Logger logger = LoggerFactory.getLogger(LdapController.class);

    private final PuppetryController controller;
    private LdapServerHolder ldapServer;

    public LdapController(PuppetryController controller) {
        this.controller = controller;
        logger.debug("LDAP Controller wird erstellt");
        initLdapServer();
    }

    private void initLdapServer() {
        // The base DN is fixed; the LDAPS port is passed first, then the plain LDAP port.
        ldapServer = new LdapServerHolder("dc=data,dc=vzd",
                controller.getConnectorConfigurator().getConnector().getLdapsPort(),
                controller.getConnectorConfigurator().getConnector().getLdapPort()
        );
        if (controller.getConnectorConfigurator().getConnector().isOnline()) {
            start();
        }
    }

    public void start() {
        ldapServer.start(controller.getCallLogController());
        addVzdData();
    }

    public void stop() {
        ldapServer.stop();
    }

    private void addVzdData() {
        InMemoryDirectoryServer server = ldapServer.getServer();
        if (server == null) {
            logger.error("LDAP-Server is not online");
            return;
        }
        List<SMCB> smcb = controller.getCardService().getSMCBs();
        // One try block spans the whole loop, so an LDAPException from any card stops the
        // remaining cards from being added.
        try {
            for (SMCB s : smcb) {
                Application app = s.getApplication();
                // The constant comes first, so a card with no application is skipped rather than
                // causing a failure.
                if (Objects.equals(Application.KOM_LE, app)) {
                    VzdLdapEntries.addEntry(s.getId(), s.getKomLeData().getVzdData(), server);
                }
            }

        } catch (LDAPException e) {
            logger.error("Error while adding VZD data to LDAP server.", e);
        }
    }

    public LdapServerHolder getLdapServer() {
        return ldapServer;
    }
}
