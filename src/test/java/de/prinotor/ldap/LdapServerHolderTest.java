/*
 * Starts LdapServerHolder on two free loopback ports, one for LDAPS and one for plain LDAP, and
 * adds a card entry through VzdLdapEntries. It then finds the entry by mail over both connections,
 * checks that an add request is refused, and checks that the call log recorded the access. The
 * holder is stopped in a finally block, so the ports are released even when an assertion fails.
 */
package de.prinotor.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import de.prinotor.puppetry.controller.CallLogController;
import de.prinotor.puppetry.domain.config.card.komle.VZDData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The VZD directory as the service runs it: the shipped schema (conf/ldap/*.ldif) admits a card's
 * entry, clients find it by mail over LDAP and LDAPS (conf/ldap/ldap.jks), and may only read.
 */
class LdapServerHolderTest {

  private static final String CARD = "1-SMC-B-Testkarte-883110000093329";

  @Test
  void cardEntryIsFoundByMailOverLdapAndLdaps() throws Exception {
    // The call log collects calls made during the test; it is checked at the end for a call whose
    // source is "LDAP".
    final CallLogController callLog = new CallLogController(null);
    final int ldapsPort = freePort();
    final int ldapPort = freePort();
    // The constructor takes the LDAPS port before the plain LDAP port.
    final LdapServerHolder holder = new LdapServerHolder(VzdLdapEntries.baseDn, ldapsPort, ldapPort);
    holder.start(callLog);
    // A null server here means start could not set up the server with the shipped schema and
    // keystore.
    assertNotNull(holder.getServer(), "started with the shipped schema and keystore");
    try {
      final VZDData data = new VZDData();
      data.setCn("Praxis Dr. Muster");
      data.setOrganization("Praxis");
      data.setMails(List.of("praxis@muster.kim.telematik"));
      VzdLdapEntries.addEntry(CARD, data, holder.getServer());

      try (LDAPConnection plain = new LDAPConnection("127.0.0.1", ldapPort)) {
        final SearchResultEntry entry = findByMail(plain, "praxis@muster.kim.telematik");
        // The entry's DN is "uid=" plus the card identifier, placed under dc=data,dc=vzd.
        assertEquals("uid=" + CARD + ",dc=data,dc=vzd", entry.getDN());
        assertEquals("Praxis", entry.getAttributeValue("organization"));
        // sn is never set on the data, and it reads back as an empty string.
        assertEquals("", entry.getAttributeValue("sn"), "a missing value is stored empty");

        // Any write over the client connection is refused, and the result code must be
        // UNWILLING_TO_PERFORM.
        final LDAPException refused = assertThrows(LDAPException.class, () -> plain.add(new AddRequest(
            "uid=fremd,dc=data,dc=vzd", new Attribute("objectClass", "telematikMember"))));
        assertEquals(ResultCode.UNWILLING_TO_PERFORM, refused.getResultCode());
      }

      // The trust store path is relative, so the test has to run from the project directory.
      final SSLUtil ssl = new SSLUtil(new TrustStoreTrustManager("conf/ldap/ldap.jks"));
      try (LDAPConnection secure = new LDAPConnection(ssl.createSSLSocketFactory(), "127.0.0.1", ldapsPort)) {
        assertEquals("Praxis Dr. Muster", findByMail(secure, "praxis@muster.kim.telematik").getAttributeValue("cn"));
      }
      // At least one logged call must have "LDAP" as its source.
      assertTrue(callLog.getCalls().stream().anyMatch(e -> "LDAP".equals(e.getSource())), "access logged");
    } finally {
      holder.stop();
    }
  }

  private static SearchResultEntry findByMail(final LDAPConnection connection, final String mail) throws Exception {
    // Searches the whole subtree below the base DN; searchForEntry returns null when nothing
    // matches and throws when more than one entry matches.
    return connection.searchForEntry(VzdLdapEntries.baseDn, SearchScope.SUB, "(mail=" + mail + ")");
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return socket.getLocalPort();
    }
  }
}
