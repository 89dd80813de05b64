/*
 * Runs VzdLdapEntries against an in-memory UnboundID directory rooted at its base DN. One VZDData
 * object is added, found by one of its mail values, changed and found again, and then deleted, and
 * every step is checked by the same mail filter search. The steps share one server and one data
 * object, so they must run in this order: the modify reuses the object after its mail list is
 * replaced.
 */
package de.prinotor.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import de.prinotor.puppetry.domain.config.card.komle.VZDData;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The directory entry of a KOM-LE card follows the card's VZD data: it is found by its mail
 * addresses, a change replaces the addresses as a whole, and deleting the card removes it.
 */
class VzdLdapEntriesTest {

  private static final String CARD = "1-SMC-B-Testkarte-883110000093329";

  @Test
  void entryFollowsTheCardsDirectoryData() throws Exception {
    final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(VzdLdapEntries.baseDn);
    // LdapServerHolder reads the VZD schema (telematikMember) from conf/ldap; none is checked here
    config.setSchema(null);
    final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    // addEntry puts the card entry directly below this base, so the base must exist first; the
    // in-memory server rejects an entry whose parent is missing.
    server.add(new AddRequest(VzdLdapEntries.baseDn, new Attribute("objectClass", "domain")));

    final VZDData data = new VZDData();
    data.setCn(" Praxis Dr. Muster ");
    data.setMails(List.of("praxis@muster.kim.telematik", "empfang@muster.kim.telematik"));
    VzdLdapEntries.addEntry(CARD, data, server);

    SearchResultEntry entry = findByMail(server, "empfang@muster.kim.telematik");
    assertEquals("uid=" + CARD + ",dc=data,dc=vzd", entry.getDN());
    // The stored cn has no leading or trailing blanks, though the name set above has them.
    assertEquals("Praxis Dr. Muster", entry.getAttributeValue("cn"));

    data.setMails(List.of("neu@muster.kim.telematik"));
    VzdLdapEntries.modifyEntry(CARD, data, server);
    entry = findByMail(server, "neu@muster.kim.telematik");
    assertArrayEquals(new String[] {"neu@muster.kim.telematik"}, entry.getAttributeValues("mail"));
    // searchForEntry gives null when nothing matches, so this shows that the old addresses were
    // replaced, not kept beside the new one.
    assertNull(findByMail(server, "praxis@muster.kim.telematik"));

    VzdLdapEntries.deleteEntry(CARD, server);
    assertNull(findByMail(server, "neu@muster.kim.telematik"));
  }

  private static SearchResultEntry findByMail(final InMemoryDirectoryServer server, final String mail)
      throws Exception {
    // Searches the whole subtree below the base DN and returns the one matching entry, or null.
    return server.searchForEntry(VzdLdapEntries.baseDn, SearchScope.SUB, "(mail=" + mail + ")");
  }
}
