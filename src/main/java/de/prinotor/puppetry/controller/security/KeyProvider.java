/*
 * Maps each simulated card and certificate reference to a certificate profile, hands out the
 * card's key pair, and caches certificates once they are issued. getCertificateType checks that
 * the card kind and the reference fit together. findCertificate reads ISSUED with the same
 * composite key that remember writes, so a certificate is found only after
 * KeyStoreUtils.createCertificate has issued and remembered it. The cache is static and
 * thread-safe, and every caller shares it for the life of the class.
 */
package de.prinotor.puppetry.controller.security;

import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.SMCKT;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keys and certificates of the simulated cards. Every card has one key pair; the certificates
 * issued for it are kept here once issued.
 */
public final class KeyProvider {

    /**
     * Keyed by keyOf, so two cards with the same ICCSN share entries; nothing in this class
     * removes an entry.
     */
    private static final Map<String, CertificateWrapper> ISSUED = new ConcurrentHashMap<>();

    private KeyProvider() {
    }

    /**
     * @return the profile of the card's certificate with this reference
     * @throws ConnectorException 4149 if the card has no such certificate
     */
    public static CertificateType getCertificateType(PluggedCard card, CertRefEnum reference) throws ConnectorException {
        // Each card kind allows only its own references: an SMC-B accepts C_AUT, C_ENC and C_SIG
        // but not C_QES, while an HBA accepts C_QES but not C_SIG; any other pair leaves type
        // null.
        final CertificateType type;
        if (card.isSMCB()) {
            type = reference == CertRefEnum.C_AUT ? CertificateType.C_HCI_AUT
                    : reference == CertRefEnum.C_ENC ? CertificateType.C_HCI_ENC
                    : reference == CertRefEnum.C_SIG ? CertificateType.C_HCI_OSIG : null;
        } else if (card.isHBA() || card.isHBAX()) {
            type = reference == CertRefEnum.C_AUT ? CertificateType.C_HP_AUT
                    : reference == CertRefEnum.C_ENC ? CertificateType.C_HP_ENC
                    : reference == CertRefEnum.C_QES ? CertificateType.C_HP_QES : null;
        } else if (card.isEHC()) {
            type = reference == CertRefEnum.C_AUT ? CertificateType.C_CH_AUT
                    : reference == CertRefEnum.C_ENC ? CertificateType.C_CH_ENC : null;
        } else if (card.getCard() instanceof SMCKT) {
            type = reference == CertRefEnum.C_AUT ? CertificateType.C_SMKT_AUT : null;
        } else {
            type = null;
        }
        if (type == null) {
            throw new ConnectorException(ConError.E4149_INVALID_CERT_REFERENCE);
        }
        return type;
    }

    /**
     * @return the certificate with this reference already issued for the card, if any
     */
    public static Optional<CertificateWrapper> findCertificate(PluggedCard card, CertRefEnum reference) {
        try {
            // An unsupported reference makes getCertificateType throw, and that becomes an empty
            // result, so callers cannot tell it apart from a certificate not yet issued.
            return Optional.ofNullable(ISSUED.get(keyOf(card.getCard(), getCertificateType(card, reference))));
        } catch (ConnectorException e) {
            return Optional.empty();
        }
    }

    /**
     * @return the private key of the card's certificate with this reference
     */
    public static PrivateKey getPrivateKey(PluggedCard card, CertRefEnum reference) throws CertificateException, IOException {
        // Every reference yields the private key of the card's single key pair; a card kind
        // without a key pair makes getKeyPair throw IllegalStateException.
        return getKeyPair(card.getCard()).getPrivate();
    }

    /**
     * Keeps a certificate issued for a card, so it is found instead of issued again.
     */
    static void remember(Card card, CertificateType type, CertificateWrapper certificate) {
        ISSUED.put(keyOf(card, type), certificate);
    }

    /**
     * Only EHC, SMCB and SMCKT cards carry a key pair; any other card, or one whose pair is null,
     * ends in IllegalStateException rather than a null result.
     */
    static KeyPair getKeyPair(Card card) {
        final KeyPair keyPair;
        if (card instanceof EHC) {
            keyPair = ((EHC) card).getSubjectKeyPair();
        } else if (card instanceof SMCB) {
            keyPair = ((SMCB) card).getSubjectKeyPair();
        } else if (card instanceof SMCKT) {
            keyPair = ((SMCKT) card).getSubjectKeyPair();
        } else {
            keyPair = null;
        }
        if (keyPair == null) {
            throw new IllegalStateException("The card " + card.getIccsn() + " has no key pair");
        }
        return keyPair;
    }

    private static String keyOf(Card card, CertificateType type) {
        // For example ICCSN 123 with C_HCI_AUT gives "123/C_HCI_AUT".
        return card.getIccsn() + '/' + type.name();
    }
}
