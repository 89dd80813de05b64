/*
 * Provides certificate operations for a simulated card connector: reading card certificates by
 * card handle or by call context, creating a card certificate when none is stored, chaining a
 * certificate to the human CA certificate from the configured keystore, and answering verification
 * requests. readCardCertificateByContext and readCertificate both end in readCardCertificate,
 * which resolves the card, checks its type and, for each requested reference, takes the stored
 * certificate or one made by buildCertificate with the human CA key pair.
 * verifyCertificateByCertificate parses real certificate bytes, checks the validity period and
 * asks OcspService for revocation status, while verifyCertificate only maps an answer configured
 * per card in QesData. The class keeps only the config and connector passed to its constructor.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.commons.crypt.keystore.KeyStoreEntry;
import de.prinotor.commons.crypt.keystore.KeyStoreManager;
import de.prinotor.puppetry.controller.cardlookup.CardLookup;
import de.prinotor.puppetry.controller.security.CertificateType;
import de.prinotor.puppetry.controller.security.KeyProvider;
import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.AuthenticationStore;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.card.qes.OID;
import de.prinotor.puppetry.domain.config.card.qes.QesData;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificate;
import de.dranovia.ws.conn.certificateservice.v6.VerificationResultType;
import de.dranovia.ws.conn.certificateservice.v6.VerifyCertificateResponse;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.io.IOException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; each result is computed per call from the two collaborators
 * below.
 */
public class CardCertificateService {

    private static final Logger logger = LoggerFactory.getLogger(CardCertificateService.class);
    /**
     * Supplies the authentication store whose human CA keystore feeds certificate creation, chain
     * building and the OCSP service.
     */
    private final PuppetryConfig config;
    /**
     * Resolves card handles and call contexts to plugged cards.
     */
    private final RuntimeConnector connector;

    /**
     * Neither argument is checked here, so a null shows up only when a method first uses it.
     */
    public CardCertificateService(PuppetryConfig config, RuntimeConnector runtimeConnector) {
        this.config = config;
        this.connector = runtimeConnector;
    }

    /**
     * Liest die X509-Zertifikate aus der HBA oder SMC-B aus.
     * @param cardHandle Handle der Karte
     * @param certRefList Liste der gewünschten Zertifikatsreferenzen
     * @return Liste mit Zertifikaten zur übergebenen Karte.
     */
    public X509DataInfoListType readCardCertificate(String cardHandle, ReadCardCertificate.CertRefList certRefList) throws ConnectorException {
        logger.debug("readCardCertificate({}, {})...", cardHandle, certRefList);

        // Stays null unless the loop completes, so the finally log shows null for a failed call.
        X509DataInfoListType listType = null;
        try {
            //	Error Cases:
            //	4001 Interner Fehler
            //	4047 CardHandle existiert nicht
            //	4090 Zugriff auf Karte nicht gestattet
            //	4149 Ungültige Zertifikatsreferenz
            PluggedCard card = connector.findCardByHandle(cardHandle).orElseThrow(() -> new ConnectorException(ConError.E4047_CARD_HANDLE_INVALID));
            // This check runs before the type check, so an EHC card gets E4090 and never E4149.
            if (card.isEHC()) {
                throw new ConnectorException(ConError.E4090_ACCESS_TO_EHC_NOT_PERMITTED);
            }

            // Only SMCB and HBAX cards get past this point; any other card type gets E4149 before
            // a single reference is looked at.
            if (card.isSMCB() || card.isHBAX()) {
                listType = new X509DataInfoListType();
                // Produces one entry per requested reference, in request order. A reference that
                // appears twice yields two entries, and an empty request yields an empty list.
                for(CertRefEnum cre : certRefList.getCertRef()) {
                    // The certificate type is used only when the card has no stored certificate
                    // for this reference and buildCertificate has to create one.
                    CertificateType ct = KeyProvider.getCertificateType(card, cre);

                    CertificateWrapper wrapper = buildCertificate(card, cre, ct);

                    // The serial number is rendered as a decimal string by BigInteger.toString,
                    // e.g. serial 0x1F becomes "31".
                    String issuerName = wrapper.getIssuerPrincipal().getName();
                    String issuerSerial = wrapper.getCertificate().getSerialNumber().toString();
                    X509DataInfoListType.X509DataInfo.X509Data.X509IssuerSerial issuerSerialType = new X509DataInfoListType.X509DataInfo.X509Data.X509IssuerSerial(issuerName, issuerSerial);

                    String subjectName = wrapper.getSubjectPrincipal().getName();
                    // getEncoded can throw CertificateEncodingException, which the catch below
                    // maps to E4001.
                    byte[] certEncoded = wrapper.getCertificate().getEncoded();
                    X509DataInfoListType.X509DataInfo.X509Data x509Data = new X509DataInfoListType.X509DataInfo.X509Data(issuerSerialType, subjectName, certEncoded);

                    X509DataInfoListType.X509DataInfo infoType = new X509DataInfoListType.X509DataInfo(cre, x509Data);
                    listType.getX509DataInfo().add(infoType);
                }
            } else {
                throw new ConnectorException(ConError.E4149_INVALID_CERT_REFERENCE);
            }
        } catch (ConnectorException be) {
            // Rethrown unchanged so that specific codes such as E4047 or E4090 are not turned into
            // E4001.
            throw be;
        } catch (RuntimeException | CertificateEncodingException re) {
            // Also catches the IllegalArgumentException that buildCertificate throws when
            // certificate creation fails, so that failure reaches the caller as E4001 with the
            // cause attached.
            throw new ConnectorException(ConError.E4001_INTERNAL, re.getMessage(), re);
        } finally {
            logger.debug("readCardCertificate({}, {})... Done [{}]", cardHandle, certRefList, listType);
        }

        return listType;
    }

    /**
     * Liest die X509-Zertifikate aus der HBA.
     * @param contextType Verbindungsparameter des Aufrufes
     * @param cardHandle Handle der Karte
     * @param certRefList Liste der gewünschten Zertifikatsreferenzen
     * @return Liste mit Zertifikaten zur übergebenen Karte.
     */
    public X509DataInfoListType readCardCertificateByContext(ContextType contextType, final String cardHandle, ReadCardCertificate.CertRefList certRefList) throws ConnectorException {
        logger.debug("readCardCertificate({}, {}, {})...", cardHandle, contextType, certRefList);

        //	Error Cases:
        //	4000 Syntaxfehler in Aufrufparametern
        //	4001 Interner Fehler
        //	4004 Timeout bei Kartenzugriff
        //	4005 Timeout bei der Abfrage von nicht erreichbaren Terminals
        //	4006 Timeout bei der Abfrage von nicht erreichbaren Kartenterminals (deprecated)
        //	4010 SlotID \"<slotId>\" ungültig
        //	4011 CtId für Mandant \"<mandantId>\" ungültig
        //	4012 Mandant mit der ID \"<mandantId>\" ungültig
        //	4014 CtId \"<ctId>\" für Mandant \"<mandantId>\" nicht gefunden
        //	4047 CardHandle existiert nicht
        //	4090 Zugriff auf Karte nicht gestattet
        //	4093 Zugriff auf Kartenterminal nicht gestattet
        //	4149 Ungültige Zertifikatsreferenz

        PluggedCard card = CardLookup.findSingleCard(contextType, connector, Optional.of(cardHandle));
        // A null result selects the pass-through branch at the end of this method.
        QesData qd = CardLookup.getQesData(card);

        // QesData holds the simulated answer configured for this card; a card without it answers
        // with its own certificates of the requested references.
        if (qd != null) {
            // In the simulated branch the caller's certRefList is ignored. For example,
            // C_HP_AUT_ENC_QES always requests C_AUT, C_ENC and C_QES, in that order.
            List<CertRefEnum> certRefs = new ArrayList<>();
            switch (qd.getReadCardCertificate()) {
                case NO_ANSWER:
                    // Returns before readCardCertificate runs, so none of its card checks apply;
                    // even an EHC card gets this empty answer.
                    return new X509DataInfoListType(new ArrayList<>());
                case C_HP_AUT_QES:
                    certRefs.add(CertRefEnum.C_AUT);
                    certRefs.add(CertRefEnum.C_QES);
                    // The handle comes from the card found via the context, not the handle passed
                    // in, so the lookup in readCardCertificate always targets that card.
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                case C_HP_ENC_QES:
                    certRefs.add(CertRefEnum.C_ENC);
                    certRefs.add(CertRefEnum.C_QES);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                case C_HP_AUT_ENC_QES:
                    certRefs.add(CertRefEnum.C_AUT);
                    certRefs.add(CertRefEnum.C_ENC);
                    certRefs.add(CertRefEnum.C_QES);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                // The C_HP_ and C_HCI_ variants with the same suffix request the same references;
                // only readCardCertificate's card-type check and KeyProvider decide the outcome.
                case C_HP_AUT:
                case C_HCI_AUT:
                    certRefs.add(CertRefEnum.C_AUT);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                case C_HP_ENC:
                case C_HCI_ENC:
                    certRefs.add(CertRefEnum.C_ENC);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                case C_HP_AUT_ENC:
                case C_HCI_AUT_ENC:
                    certRefs.add(CertRefEnum.C_AUT);
                    certRefs.add(CertRefEnum.C_ENC);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                case C_HP_QES:
                    certRefs.add(CertRefEnum.C_QES);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                // C_SIG is requested only by the C_HCI_ variants.
                case C_HCI_SIG:
                    certRefs.add(CertRefEnum.C_SIG);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                case C_HCI_AUT_SIG:
                    certRefs.add(CertRefEnum.C_AUT);
                    certRefs.add(CertRefEnum.C_SIG);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                case C_HCI_ENC_SIG:
                    certRefs.add(CertRefEnum.C_ENC);
                    certRefs.add(CertRefEnum.C_SIG);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                case C_HCI_AUT_ENC_SIG:
                    certRefs.add(CertRefEnum.C_AUT);
                    certRefs.add(CertRefEnum.C_ENC);
                    certRefs.add(CertRefEnum.C_SIG);
                    return readCardCertificate(card.getCardHandle(), new ReadCardCertificate.CertRefList(certRefs));
                // Each simulated error throws the ConError carried by the enum constant itself.
                case E4000:
                case E4004:
                case E4005:
                case E4006:
                case E4010:
                case E4011:
                case E4012:
                case E4014:
                case E4093:
                case E4149:
                case E4090:
                    throw new ConnectorException(qd.getReadCardCertificate().getConError());
                default:
                    // Reached for any enum constant not listed above.
                    throw new ConnectorException(ConError.E4001_INTERNAL, "Keine gültige Auswahl für die simulierte ReadCardCertificate-Antwort.");
            }
        } else {
            // Without QesData the caller's references are passed through unchanged.
            return readCardCertificate(card.getCardHandle(), certRefList);
        }
    }

    /**
     * Prefers the certificate stored on the card for the reference. The human CA key pair is
     * loaded only in the fallback, so a card that has all its certificates needs no readable CA
     * keystore. A KeyException from creation becomes an IllegalArgumentException, which
     * readCardCertificate maps to E4001.
     */
    public CertificateWrapper buildCertificate(PluggedCard card, CertRefEnum cre, CertificateType ct) throws ConnectorException {
        Optional<CertificateWrapper> optCertificate = KeyProvider.findCertificate(card, cre);

        if (optCertificate.isPresent()) {
            return optCertificate.get();
        } else {
            KeyPair caKeys = getHumanCaKeyPair();
            try {
                return KeyStoreUtils.createCertificate(ct, card.getCard(), caKeys);
            } catch (KeyException ke) {
                throw new IllegalArgumentException("Could not create certificate of card [" + card.getCardHandle() + " - " + ct.name() + "]!", ke);
            }
        }
    }

    /**
     * Builds the chain from a map that holds only the human CA certificate, so the result has one
     * or two elements. A certificate whose issuer DN equals the CA subject gives [certificate,
     * CA]; any other issuer gives [certificate]; passing the CA certificate itself gives it twice.
     */
    public X509Certificate[] buildCertificateChain(X509Certificate x509Certificate) throws ConnectorException {
        List<X509Certificate> certList = new ArrayList<>();

        X509Certificate caCert = getHumanCaCertificate();

        Map<Principal, X509Certificate> subjectToCertificate = new HashMap<>();
        // Lookup relies on the issuer DN Principal of the current certificate being equal to this
        // subject DN Principal.
        subjectToCertificate.put(caCert.getSubjectDN(), caCert);

        //Current certificate
        X509Certificate current = x509Certificate;
        certList.add(current);

        //Iterative search
        Principal issuer;
        // The issuer is assigned inside the condition and then used for the map lookup.
        while (current != null && (issuer = current.getIssuerDN()) != null) {
            current = subjectToCertificate.get(issuer);
            if (current == null) {
                // With current now null, continue jumps to the loop condition, which ends the
                // loop.
                continue;
            }
            certList.add(current);
            //Wenn selbstsigniert, hier bereits abbrechen, sonst Endlosschleife
            if (issuer.equals(current.getIssuerDN())) {
                break;
            }
        }

        X509Certificate[] certificates = new X509Certificate[certList.size()];
        // The array is presized to the list size, so toArray fills and returns that same array.
        certificates = certList.toArray(certificates);

        return certificates;
    }

    /**
     * Reopens the human CA keystore from the config with the fixed STORE_PASS on every call and
     * takes its first entry; nothing is cached.
     */
    public X509Certificate getHumanCaCertificate() throws ConnectorException {
        X509Certificate caCert;
        try {
            AuthenticationStore authenticationStore = config.getAuthenticationStore();
            KeyStoreEntry entry = KeyStoreManager.builder().source(authenticationStore.getHumanCA())
                    .build().open(AuthenticationData.STORE_PASS)
                    .firstEntry().orElseThrow(() -> new ConnectorException(ConError.E4001_INTERNAL, "No keystore entries found!"));
            // The cast throws ClassCastException if the entry certificate is not X.509, and the
            // catch below turns that into E4001.
            caCert = (X509Certificate) entry.getCertificate().orElseThrow(() -> new ConnectorException(ConError.E4001_INTERNAL, "No keystore certificate found!"));
        } catch (RuntimeException re) {
            // Runtime failures from opening or reading the keystore become E4001 with the original
            // message.
            throw new ConnectorException(ConError.E4001_INTERNAL, re.getMessage(), re);
        }
        return caCert;
    }

    /**
     * Uses the same first-entry lookup as getHumanCaCertificate but does not wrap runtime
     * failures, so keystore errors reach the caller as they are. The public key comes from the
     * entry's certificate and the private key from the entry itself.
     */
    public KeyPair getHumanCaKeyPair() throws ConnectorException {
        AuthenticationStore authenticationStore = config.getAuthenticationStore();
        KeyStoreEntry entry = KeyStoreManager.builder().source(authenticationStore.getHumanCA())
                .build().open(AuthenticationData.STORE_PASS)
                .firstEntry().orElseThrow(() -> new ConnectorException(ConError.E4001_INTERNAL, "No keystore entries found!"));
        PublicKey aut = entry.getCertificate().orElseThrow(() -> new ConnectorException(ConError.E4001_INTERNAL, "No keystore certificate found!")).getPublicKey();
        PrivateKey autKey = (PrivateKey) entry.getPrivateKey().orElseThrow(() -> new ConnectorException(ConError.E4001_INTERNAL, "No privateKey found!"));
        return new KeyPair(aut, autKey);
    }

    /**
     * Liest ein einzelnes X509-Zertifikat aus der HBA oder SMC-B aus.
     *
     * @param cardHandle Handle der Karte
     * @param cre        Referenz des Zertifikats, welches gelesen werden soll
     * @return Das angefragte Zertifikat, oder null.
     */
    public X509DataInfoListType.X509DataInfo.X509Data readCertificate(String cardHandle, CertRefEnum cre) throws ConnectorException {
        logger.debug("readCardCertificate({}, {})...", cardHandle, cre);

        // Stays null only if no returned entry carries the requested reference; on an exception
        // nothing is returned.
        X509DataInfoListType.X509DataInfo.X509Data x509Data = null;
        try {
            //	Error Cases:
            //	4001 Interner Fehler
            //	4047 CardHandle existiert nicht
            //	4090 Zugriff auf Karte nicht gestattet
            //	4149 Ungültige Zertifikatsreferenz

            ReadCardCertificate.CertRefList certRefList = new ReadCardCertificate.CertRefList();
            // A one-element request; readCardCertificate does the card checks and error mapping.
            certRefList.getCertRef().add(cre);
            X509DataInfoListType listType = readCardCertificate(cardHandle, certRefList);
            // Takes the first entry whose reference matches; enum constants are compared by
            // identity.
            for (X509DataInfoListType.X509DataInfo info : listType.getX509DataInfo()) {
                if (info.getCertRef() == cre) {
                    x509Data = info.getX509Data();
                    break;
                }
            }

        } catch (ConnectorException be) {
            // Passes on the specific error from readCardCertificate instead of wrapping it.
            throw be;
        } catch (RuntimeException re) {
            throw new ConnectorException(ConError.E4001_INTERNAL, re.getMessage(), re);
        } finally {
            logger.debug("readCardCertificate({}, {})... Done [{}]", cardHandle, cre, x509Data);
        }

        return x509Data;
    }

    /**
     * Prüft die Gültigkeit des übergebenen Zertifikates mittels OCSP-Abfrage
     *
     * @param x509Data            Kodiertes Zertifikat
     * @param verificationDate    Zeitpunkt, zu dem die Gültigkeit geprüft werden soll
     * @param professionOidValues Liste, der die Berufs-OIDs aus dem Attribut 'admission' des Zertifikats hinzugefügt werden
     * @return VerificationStatus Das Ergebnis-Status der Zertifikat-Prüfung.<br>
     * Im Status 'Gültig' wurde das Zertifikat per OCSP geprüft und ist nicht gesperrt.
     */
    @Deprecated
    public VerifyCertificateResponse.VerificationStatus verifyCertificateByCertificate(byte[] x509Data, Date verificationDate, List<String> professionOidValues) throws ConnectorException {
        logger.debug("verifyCertificateByCertificate({}, {})...", verificationDate, professionOidValues);

        // Created before the try block so that the catch branch for expired certificates and the
        // finally log can use it.
        VerifyCertificateResponse.VerificationStatus verificationStatus = new VerifyCertificateResponse.VerificationStatus();
        try {
            //W1028	OCSP-Status des Zertifikats konnte nicht geprüft werden
            //W1044	Zertifikat unbekannt
            //W1047	Zertifikat gesperrt
            CertificateWrapper certificate = CertificateWrapper.fromBytes(x509Data);
            // OIDs are collected before the validity and OCSP checks, so the caller's list is
            // filled even when the result is INVALID. The list must be mutable, and repeated calls
            // append again.
            Optional<AdmissionSyntax> admissionSyntax = certificate.getAdmissionSyntax();
            if (admissionSyntax.isPresent()) {
                AdmissionSyntax as = admissionSyntax.get();
                Admissions[] admissions = as.getContentsOfAdmissions();
                for (Admissions adm : admissions) {
                    ProfessionInfo[] pis = adm.getProfessionInfos();
                    for (ProfessionInfo pi : pis) {
                        ASN1ObjectIdentifier[] oids = pi.getProfessionOIDs();
                        for (ASN1ObjectIdentifier oid : oids) {
                            professionOidValues.add(oid.getId());
                        }
                    }
                }
            }
            // Throws CertificateExpiredException or CertificateNotYetValidException when
            // verificationDate falls outside the validity period; the first catch turns that into
            // an INVALID status instead of an exception.
            certificate.getCertificate().checkValidity(verificationDate);

            // A new OcspService is created on each call and receives this service.
            OcspService ocspService = new OcspService(config, this);
            BasicOCSPResp ocspResp = ocspService.requestStatus(certificate.getHolder());

            // A missing response, or one without single responses, means revocation could not be
            // checked, so the result is INCONCLUSIVE with W1028 rather than an exception.
            if (ocspResp == null || ocspResp.getResponses() == null) {
                //no check possible
                verificationStatus.setVerificationResult(VerificationResultType.INCONCLUSIVE);
                verificationStatus.setError(ErrorStatusFactory.errorFromConError(ConError.W1028_OCSP_CHECK_REVOCATION_FAILED));
                return verificationStatus;
            }

            //OCSP exists, check status
            verificationStatus.setVerificationResult(VerificationResultType.VALID);
            verificationStatus.setError(null);
            for (SingleResp resp : ocspResp.getResponses()) {
                CertificateStatus certStatus = resp.getCertStatus();
                if (certStatus instanceof UnknownStatus) {
                    verificationStatus.setVerificationResult(VerificationResultType.INVALID);
                    verificationStatus.setError(ErrorStatusFactory.errorFromConError(ConError.W1044_CERT_UNKNOWN));
                    return verificationStatus;
                } else if (certStatus instanceof RevokedStatus) {
                    verificationStatus.setVerificationResult(VerificationResultType.INVALID);
                    verificationStatus.setError(ErrorStatusFactory.errorFromConError(ConError.W1047_CERT_REVOKED));
                    return verificationStatus;
                }
            }
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            logger.debug("Given certificate is invalid", e);
            verificationStatus.setVerificationResult(VerificationResultType.INVALID);
            verificationStatus.setError(ErrorStatusFactory.errorFromConError(ConError.E1021_CERTIFICATE_NOT_VALID_TIME));
            return verificationStatus;
        } catch (ConnectorException be) {
            throw be;
        } catch (RuntimeException | CertificateException re) {
            throw new ConnectorException(ConError.E4001_INTERNAL, re.getMessage(), re);
        } finally {
            logger.debug("verifyCertificate({}, {}, {})... Done [{}]", x509Data, verificationDate, professionOidValues, verificationStatus);
        }


        // Reached only when no single response was unknown or revoked, so the status is still
        // VALID.
        return verificationStatus;
    }

    /**
     * Liefert den simulierten Prüfstatus der über den Kontext ermittelten Karte und fügt
     * die dafür hinterlegte OID, falls vorhanden, der Liste 'professionOidValues' hinzu.
     *
     * @param contextType         Verbindungsparameter des Aufrufes
     * @param verificationDate    Zeitpunkt, zu dem die Gültigkeit geprüft werden soll
     * @param professionOidValues Liste, der die hinterlegte OID hinzugefügt wird
     * @return VerificationStatus Das Ergebnis-Status der Zertifikat-Prüfung.
     */
    public VerifyCertificateResponse.VerificationStatus verifyCertificate(ContextType contextType, Date verificationDate, List<OID> professionOidValues) {
        logger.debug("verifyCertificate({}, {}, {})...", contextType, verificationDate, professionOidValues);
        VerifyCertificateResponse.VerificationStatus verificationStatus = new VerifyCertificateResponse.VerificationStatus();

        try {
            // The card is found from the context alone, without a handle.
            PluggedCard card = CardLookup.findSingleCard(contextType, connector, Optional.empty());
            QesData qd = CardLookup.getQesData(card);

            if (qd != null) {
                switch (qd.getVerifyCertificate()) {
                    // A VALID answer sets no error.
                    case VALID:
                        verificationStatus.setVerificationResult(VerificationResultType.VALID);
                        break;
                    // The error code comes from the configured enum constant, not from a fixed
                    // ConError.
                    case INCONCLUSIVE_1028_OCSP_CHECK_REVOCATION_FAILED:
                    case INCONCLUSIVE_1032_OCSP_NOT_AVAILABLE:
                        verificationStatus.setVerificationResult(VerificationResultType.INCONCLUSIVE);
                        verificationStatus.setError(ErrorStatusFactory.errorFromConError(qd.getVerifyCertificate().getConError()));
                        break;
                    case INVALID_1021_CERTIFICATE_NOT_VALID_TIME:
                    case INVALID_1024_CERTIFICATE_NOT_VALID_MATH:
                    case INVALID_1044_CERT_UNKNOWN:
                    case INVALID_1047_CERT_REVOKED:
                        verificationStatus.setVerificationResult(VerificationResultType.INVALID);
                        verificationStatus.setError(ErrorStatusFactory.errorFromConError(qd.getVerifyCertificate().getConError()));
                        break;
                    // Any constant not listed above is reported as INVALID with E4000.
                    default:
                        verificationStatus.setVerificationResult(VerificationResultType.INVALID);
                        verificationStatus.setError(ErrorStatusFactory.errorFromConError(ConError.E4000_SYNTAX));
                        break;
                }
                // The configured OID is appended whatever status was chosen, provided one is set.
                if (qd.getOid() != null) {
                    professionOidValues.add(qd.getOid());
                }

            } else {
                // Without QesData the result is VALID with no check at all, and the OID list is
                // left untouched.
                verificationStatus.setVerificationResult(VerificationResultType.VALID);
            }
        } catch (ConnectorException be) {
            // Lookup failures are returned as an INVALID status carrying the error, so this method
            // never throws ConnectorException.
            verificationStatus.setVerificationResult(VerificationResultType.INVALID);
            verificationStatus.setError(ErrorStatusFactory.errorFromConError(be.getError()));
        }

        return verificationStatus;
    }
}
