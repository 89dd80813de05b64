/*
 * Generates RSA key pairs and X.509 certificates with Bouncy Castle and packs them into PKCS#12
 * byte arrays. The public generators build a key pair, self-sign it or sign it with a CA key, and
 * pass the result to createPkcs12. createPkcs12 gets an empty store from newPkcs12 and serialises
 * it through toBytes, using one password for every store and key entry. createCertificate is the
 * path for card certificates: it certifies the key held by KeyProvider, signs with the caller's CA
 * keys and records the result back in KeyProvider.
 */
package de.prinotor.puppetry.controller.security;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.card.Card;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates the key material of the simulated connector: its TLS keystore, the CA that issues the
 * cards' certificates, the cards' certificates, and PKCS#12 stores protected with
 * {@link AuthenticationData#STORE_PASS}.
 */
public final class KeyStoreUtils {

    /**
     * Alias of the key entry of the connector's TLS keystore.
     */
    public static final String KEY_ALIAS = "valid";

    /**
     * Subject of the CA that issues the cards' certificates.
     */
    public static final String HUMAN_CA_DN = "CN=KoPS Human CA,O=KoPS,C=DE";

    /**
     * Self-signed and CA-issued certificates both use it, so signing keys must be RSA.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * 3650 days of 86,400,000 ms each, that is 315,360,000,000 ms; leap days are not counted.
     */
    private static final long YEARS_10 = TimeUnit.DAYS.toMillis(3650);

    private KeyStoreUtils() {
    }

    /**
     * @return a PKCS#12 keystore with a self-signed TLS key for the host ("puppetry" for 0.0.0.0)
     *         under the alias {@value #KEY_ALIAS}
     */
    public static byte[] generateKeystore(String host) {
        try {
            final String cn = (host == null || host.equals("0.0.0.0")) ? "puppetry" : host;
            final KeyPair keyPair = generateRsaKeyPair();
            final X509Certificate certificate = selfSigned(new X500Name("CN=" + cn), keyPair, false);
            return createPkcs12(KEY_ALIAS, new X509Certificate[] { certificate }, keyPair.getPrivate());
        } catch (GeneralSecurityException | IOException e) {
            // Every checked failure becomes unchecked, so callers need no exception handling.
            throw new IllegalStateException("Could not generate the keystore for [" + host + "]", e);
        }
    }

    /**
     * @return a PKCS#12 keystore holding the key and self-signed certificate of a new CA with the
     *         subject {@value #HUMAN_CA_DN}
     */
    public static byte[] generateHumanCA()
            throws KeyException, KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException {
        final KeyPair keyPair = generateRsaKeyPair();
        try {
            // The true flag gives the certificate cA=true basic constraints and keyCertSign and
            // cRLSign key usage.
            final X509Certificate certificate = selfSigned(new X500Name(HUMAN_CA_DN), keyPair, true);
            // The key entry is stored under the alias ca; storage failures are rewrapped as
            // KeyStoreException to fit the declared exceptions.
            return createPkcs12("ca", new X509Certificate[] { certificate }, keyPair.getPrivate());
        } catch (CertificateException | IOException e) {
            throw new KeyStoreException("Could not store the human CA", e);
        }
    }

    /**
     * @return a PKCS#12 truststore for a client system: a new key and self-signed certificate with
     *         the client system's name as common name
     */
    public static byte[] createTruststore(String clientSystemName) throws KeyException, InvalidKeySpecException,
            NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        final KeyPair keyPair = generateRsaKeyPair();
        // The client system's name serves twice: as the CN here and as the alias of the key entry.
        final X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, clientSystemName).build();
        final X509Certificate certificate = selfSigned(subject, keyPair, false);
        return createPkcs12(clientSystemName, new X509Certificate[] { certificate }, keyPair.getPrivate());
    }

    /**
     * @return a PKCS#12 truststore holding the certificate as trusted entry
     */
    public static byte[] createTruststore(CertificateWrapper certificate)
            throws KeyStoreException, CertificateException, IOException {
        final KeyStore store = newPkcs12();
        // Only a certificate entry is written, under the alias trusted; no private key is stored.
        store.setCertificateEntry("trusted", certificate.getCertificate());
        return toBytes(store);
    }

    /**
     * @return a PKCS#12 keystore with the key and its certificate chain
     */
    public static byte[] createPkcs12(X509Certificate[] chain, PrivateKey privateKey)
            throws KeyStoreException, IOException {
        try {
            // CertificateException is folded into KeyStoreException, so only the two declared
            // exceptions escape.
            return createPkcs12(KEY_ALIAS, chain, privateKey);
        } catch (CertificateException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Issues the certificate of the given type for the card: its subject names the card holder, its
     * key is the card's key, and it is signed by the CA key pair.
     */
    public static CertificateWrapper createCertificate(CertificateType type, Card card, KeyPair caKeys)
            throws KeyException {
        // The card's existing key pair is certified rather than a new one, so a card without a key
        // pair fails here with IllegalStateException.
        final PublicKey cardKey = KeyProvider.getKeyPair(card).getPublic();
        // The holder name is the CN, with the ICCSN as fallback when there is none; the ICCSN is
        // the serial number and the type's profile is the OU.
        final X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, card.getCardHolderName() != null ? card.getCardHolderName() : card.getIccsn())
                .addRDN(BCStyle.SERIALNUMBER, card.getIccsn())
                .addRDN(BCStyle.OU, type.getProfile());
        // Without a card expiration date the validity ends 3650 days from now. Either way it
        // starts exactly 3650 days before it ends, so an end 3650 days ahead gives a start of now.
        final Date notAfter = card.getCertExpirationDate() != null ? card.getCertExpirationDate()
                : new Date(System.currentTimeMillis() + YEARS_10);
        final Date notBefore = new Date(notAfter.getTime() - YEARS_10);
        try {
            final JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            // The issuer name is always HUMAN_CA_DN, whatever caKeys are, so the caller must pass
            // the keys of that CA for the authority key identifier and the signature to match its
            // certificate. The key usage extension is critical and comes from the type.
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(HUMAN_CA_DN),
                    serialOf(card.getIccsn() + type.name()), notBefore, notAfter, subject.build(), cardKey)
                    .addExtension(Extension.authorityKeyIdentifier, false,
                            utils.createAuthorityKeyIdentifier(caKeys.getPublic()))
                    .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(cardKey))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(type.getKeyUsage()));
            final X509Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(caKeys.getPrivate())));
            final CertificateWrapper wrapper = CertificateWrapper.fromCertificate(certificate);
            // Remembered only after the certificate is built, so a failure leaves no entry in
            // KeyProvider; issuing again for the same card and type replaces the earlier entry.
            KeyProvider.remember(card, type, wrapper);
            return wrapper;
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new KeyException("Could not issue the certificate " + type + " for card " + card.getIccsn(), e);
        }
    }

    private static KeyPair generateRsaKeyPair() throws NoSuchAlgorithmException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Every call yields a fresh random 2048-bit RSA pair; nothing is cached.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Issuer equals subject and the authority key identifier is derived from the certificate's own
     * key, so it matches the subject key identifier and the certificate verifies against itself.
     */
    private static X509Certificate selfSigned(X500Name subject, KeyPair keyPair, boolean ca) throws KeyException {
        final Date now = new Date();
        try {
            final JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            // The serial is the current time in ms, so two certificates made in the same
            // millisecond share a serial. Validity starts one day before now, so a peer whose
            // clock runs slightly behind already accepts it, and ends 3650 days after now.
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                    BigInteger.valueOf(now.getTime()), new Date(now.getTime() - TimeUnit.DAYS.toMillis(1)),
                    new Date(now.getTime() + YEARS_10), subject, keyPair.getPublic())
                    .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keyPair.getPublic()))
                    .addExtension(Extension.authorityKeyIdentifier, false,
                            utils.createAuthorityKeyIdentifier(keyPair.getPublic()))
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            // Only a CA certificate gets a key usage extension; a non-CA certificate carries none,
            // and basic constraints are critical in both cases.
            if (ca) {
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            }
            return new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));
        } catch (GeneralSecurityException | OperatorCreationException | CertIOException e) {
            throw new KeyException("Could not create the certificate for " + subject, e);
        }
    }

    private static byte[] createPkcs12(String alias, X509Certificate[] chain, PrivateKey privateKey)
            throws KeyStoreException, CertificateException, IOException {
        final KeyStore store = newPkcs12();
        // The private key entry uses the same password as the whole store, so one password opens
        // both.
        store.setKeyEntry(alias, privateKey, AuthenticationData.STORE_PASS, chain);
        return toBytes(store);
    }

    private static KeyStore newPkcs12() throws KeyStoreException, CertificateException, IOException {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try {
            // Loading with a null stream initialises an empty store; a KeyStore must be loaded
            // before entries can be set, otherwise it throws KeyStoreException.
            store.load(null, AuthenticationData.STORE_PASS);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(e);
        }
        return store;
    }

    private static byte[] toBytes(KeyStore store) throws KeyStoreException, CertificateException, IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Written with the same password used to load it; try-with-resources closes the
            // stream.
            store.store(out, AuthenticationData.STORE_PASS);
            return out.toByteArray();
        } catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * A serial number that stays the same for the same card and certificate type, so a card's
     * certificate is the same each time it is issued.
     */
    private static BigInteger serialOf(String seed) throws NoSuchAlgorithmException {
        // The seed is the ICCSN followed directly by the type name; of its 32-byte SHA-256 digest
        // only the first 16 bytes are kept.
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        final byte[] serial = new byte[16];
        System.arraycopy(digest, 0, serial, 0, serial.length);
        // Signum 1 reads the bytes as unsigned, so the serial is never negative and fits in 128
        // bits.
        return new BigInteger(1, serial);
    }
}
