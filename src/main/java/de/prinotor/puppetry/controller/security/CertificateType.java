/*
 * Each constant binds a certificate profile name to the KeyUsage bits it allows, combined with
 * bitwise or. The authentication profiles of professional, institution and SMC-KT cards also allow
 * key encipherment; the insured person's authentication profile allows only digital signature.
 */
package de.prinotor.puppetry.controller.security;

import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * The certificate profiles of the simulated cards, with the key usage each allows.
 */
public enum CertificateType {
    /** authentication certificate of an insured person's card */
    C_CH_AUT("C.CH.AUT", KeyUsage.digitalSignature),
    /** encryption certificate of an insured person's card */
    C_CH_ENC("C.CH.ENC", KeyUsage.keyEncipherment | KeyUsage.dataEncipherment),
    /** authentication certificate of a health professional's card */
    C_HP_AUT("C.HP.AUT", KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
    /** encryption certificate of a health professional's card */
    C_HP_ENC("C.HP.ENC", KeyUsage.keyEncipherment | KeyUsage.dataEncipherment),
    /** qualified signature certificate of a health professional's card */
    C_HP_QES("C.HP.QES", KeyUsage.nonRepudiation),
    /** authentication certificate of an institution's card */
    C_HCI_AUT("C.HCI.AUT", KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
    /** encryption certificate of an institution's card */
    C_HCI_ENC("C.HCI.ENC", KeyUsage.keyEncipherment | KeyUsage.dataEncipherment),
    /** organisational signature certificate of an institution's card */
    C_HCI_OSIG("C.HCI.OSIG", KeyUsage.nonRepudiation),
    /** authentication certificate of a card terminal's SMC-KT */
    C_SMKT_AUT("C.SMKT.AUT", KeyUsage.digitalSignature | KeyUsage.keyEncipherment);

    /**
     * The profile name as written, with dots, e.g. C.HP.QES; the constant name uses underscores
     * instead.
     */
    private final String profile;
    /**
     * A BouncyCastle KeyUsage bit mask. For example, keyEncipherment | dataEncipherment is 32 | 16
     * = 48 for the encryption profiles, and digitalSignature alone is 128.
     */
    private final int keyUsage;

    CertificateType(String profile, int keyUsage) {
        this.profile = profile;
        this.keyUsage = keyUsage;
    }

    public String getProfile() {
        return profile;
    }

    public int getKeyUsage() {
        return keyUsage;
    }
}
