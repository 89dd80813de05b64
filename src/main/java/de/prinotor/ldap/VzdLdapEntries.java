/*
 * Writes directory entries for VZDData records into an in-memory LDAP server under dc=data,dc=vzd,
 * one entry per id with the DN uid=<id>,dc=data,dc=vzd. addEntry and modifyEntry first write
 * thirteen scalar attributes, as new attributes or as replacements, turning null values into empty
 * strings and trimming the rest. They then pass the mail values to syncMails, which drops the
 * entry's mail attribute and adds each given address again. deleteEntry removes the entry together
 * with anything below it. The enum has no constants and serves only as a holder for static
 * methods.
 */
package de.prinotor.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;

import de.prinotor.puppetry.domain.config.card.komle.VZDData;

import java.util.ArrayList;
import java.util.List;

public enum VzdLdapEntries {

    ;

    public final static String baseDn = "dc=data,dc=vzd";

    public static void addEntry(String telematikId, VZDData data, InMemoryDirectoryServer server) throws LDAPException {

        // For example, id 1-2.3 gives uid=1-2.3,dc=data,dc=vzd. The entry must not exist yet, and
        // its parent must. Mails are written after the add because syncMails modifies the entry
        // that the add creates.
        String dn = "uid=" + telematikId + ",dc=data,dc=vzd";
        server.add(new AddRequest(dn, buildAddAttributes(data)));

        syncMails(telematikId, data, server);
    }

    public static void modifyEntry(String uid, VZDData data, InMemoryDirectoryServer server) throws LDAPException {
        // Every scalar attribute is replaced, so a field that is null in data is set to an empty
        // string rather than keeping its old value.
        server.modify(new ModifyRequest("uid=" + uid + ",dc=data,dc=vzd", buildModifications(data)));

        syncMails(uid, data, server);
    }

    public static void deleteEntry(String uid, InMemoryDirectoryServer server) throws LDAPException {
        final String dn = "uid=" + uid + ",dc=data,dc=vzd";
        // deleteSubtree removes the entry together with any entries beneath it.
        server.deleteSubtree(dn);
    }

    /**
     * Builds the attribute list for a new entry: the object class plus thirteen attributes, each
     * holding one trimmed value. Mail is left to syncMails.
     */
    private static List<Attribute> buildAddAttributes(VZDData data) {
        List<Attribute> attributes = new ArrayList<>();

        attributes.add(new Attribute("objectclass", "telematikMember"));

        attributes.add(new Attribute("gn", trimOrEmpty(data.getGn())));
        attributes.add(new Attribute("sn", trimOrEmpty(data.getSn())));
        attributes.add(new Attribute("postalCode", trimOrEmpty(data.getPostalCode())));
        attributes.add(new Attribute("streetAddress", trimOrEmpty(data.getStreetAddress())));
        attributes.add(new Attribute("localityName", trimOrEmpty(data.getLocalityName())));
        attributes.add(new Attribute("userCertificate", trimOrEmpty(data.getUserCertificate())));
        attributes.add(new Attribute("cn", trimOrEmpty(data.getCn())));
        attributes.add(new Attribute("displayName", trimOrEmpty(data.getDisplayName())));
        attributes.add(new Attribute("title", trimOrEmpty(data.getTitle())));
        attributes.add(new Attribute("stateOrProvinceName", trimOrEmpty(data.getStateOrProvinceName())));
        attributes.add(new Attribute("organization", trimOrEmpty(data.getOrganization())));
        attributes.add(new Attribute("otherName", trimOrEmpty(data.getOtherName())));
        attributes.add(new Attribute("subject", trimOrEmpty(data.getSubject())));

        return attributes;
    }

    /**
     * Mirrors buildAddAttributes with REPLACE modifications, which set each attribute to exactly
     * the one given value whether or not it existed before. objectclass and mail are not touched.
     */
    private static List<Modification> buildModifications(VZDData data) {

        List<Modification> modifications = new ArrayList<>();

        modifications.add(new Modification(
                ModificationType.REPLACE, "gn", trimOrEmpty(data.getGn())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "sn", trimOrEmpty(data.getSn())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "postalCode", trimOrEmpty(data.getPostalCode())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "streetAddress", trimOrEmpty(data.getStreetAddress())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "localityName", trimOrEmpty(data.getLocalityName())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "userCertificate", trimOrEmpty(data.getUserCertificate())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "cn", trimOrEmpty(data.getCn())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "displayName", trimOrEmpty(data.getDisplayName())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "title", trimOrEmpty(data.getTitle())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "stateOrProvinceName", trimOrEmpty(data.getStateOrProvinceName())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "organization", trimOrEmpty(data.getOrganization())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "otherName", trimOrEmpty(data.getOtherName())));
        modifications.add(new Modification(
                ModificationType.REPLACE, "subject", trimOrEmpty(data.getSubject())));

        return modifications;
    }

    /**
     * Rebuilds the mail attribute from data: after removeMail clears it, a single modify adds
     * every trimmed address. A null or empty list therefore leaves the entry with no mail at all.
     */
    private static void syncMails(String telematikId, VZDData data, InMemoryDirectoryServer server) throws LDAPException {

        String uid = "uid=" + telematikId + ",dc=data,dc=vzd";

        // delete all mails first
        removeMail(uid, "mail", server);

        if (data.getMails() != null && !data.getMails().isEmpty()) {
            List<Modification> modifications = new ArrayList<>();

            for (String mail : data.getMails()) {
                modifications.add(new Modification(
                        ModificationType.ADD, "mail", trimOrEmpty(mail)));
            }

            ModifyRequest modifyRequest = new ModifyRequest(uid, modifications);

            server.modify(modifyRequest);
        }
    }

    private static void removeMail(String uid, String attribute, InMemoryDirectoryServer server) throws LDAPException {

        try {
            // assertAttributeExists throws AssertionError when the entry lacks the attribute.
            // Catching it makes a missing mail attribute a no-op, while LDAPExceptions from the
            // delete still propagate.
            server.assertAttributeExists(uid, attribute);

            ModifyRequest modifyRequest = new ModifyRequest(uid, new Modification(
                    ModificationType.DELETE, attribute));

            server.modify(modifyRequest);
        } catch (AssertionError e) {
            //NOP
        }
    }

    /**
     * Null becomes the empty string, and other values lose leading and trailing whitespace; for
     * example " 10115 " gives "10115".
     */
    private static String trimOrEmpty(String input) {
        if (input == null) {
            return "";
        } else {
            return input.trim();
        }
    }
}
