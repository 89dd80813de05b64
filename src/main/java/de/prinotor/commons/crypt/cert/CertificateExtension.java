/*
 * Names the X.509 extensions that CertificateWrapper reads, each tied to its Bouncy Castle object
 * identifier.
 */
package de.prinotor.commons.crypt.cert;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;

/**
 * Certificate extensions read by {@link CertificateWrapper}; <code>toString()</code> gives the
 * extension's OID.
 */
public enum CertificateExtension {

    /** Authority key identifier. */
    AuthorityKey_data(Extension.authorityKeyIdentifier),
    /** Subject key identifier. */
    SubjectKey_data(Extension.subjectKeyIdentifier),
    /** Admission (profession information) of the certificate holder. */
    ADMISSION(ISISMTTObjectIdentifiers.id_isismtt_at_admission);

    /**
     * Held as the Bouncy Castle identifier; its dotted string is produced only on demand.
     */
    private final ASN1ObjectIdentifier oid;

    CertificateExtension(final ASN1ObjectIdentifier oid) {
        this.oid = oid;
    }

    /**
     * @return the OID of the extension in dotted form
     */
    @Override
    public String toString() {
        // Because toString gives the dotted OID, a constant can be passed wherever the extension's
        // OID string is expected; name() still gives the constant's name.
        return oid.getId();
    }
}
