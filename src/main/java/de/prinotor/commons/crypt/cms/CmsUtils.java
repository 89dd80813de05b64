/*
 * Builds and reads CMS messages with BouncyCastle: enveloped data encrypted for one or more RSA
 * recipients, and signed data carrying a fixed set of signed attributes. encrypt and decrypt form
 * a pair, since decrypt finds its entry by the issuer and serial number of the same certificate
 * that encrypt was given. sign delegates to signWithChain, while verifyDetached and
 * verifyAndExtract both parse the message and pass it to verifySignatures. isQualified only
 * inspects the certificates a signed message carries. No method keeps state, those marked
 * SneakyThrows rethrow the library's checked exceptions undeclared, and the "BC" provider named
 * throughout must be registered with the JCA.
 */
package de.prinotor.commons.crypt.cms;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Attributes;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

/**
 * This class provides a basic functionality regarding CMS.
 *
 * Operations can be encryption, decryption, signing and verification.
 */
public enum CmsUtils {
    /**
     * An enum with no constants, so no instance can ever exist and only the static methods are
     * used.
     */
    ;

    private static final Logger log = LoggerFactory.getLogger(CmsUtils.class);

    /**
     * Encrypts content for the supplied recipients.
     *
     * @param content
     *            the content to encrypt. Can not be null.
     * @param recipients
     *            the recipients. Can not be null.
     * @param unprotectedAttributes
     *            optional attributes that will be unprotected
     * @return the encrypted object as <code>byte</code> array
     */
    @SneakyThrows
    public static byte[] encrypt(final byte[] content, List<X509Certificate> recipients, final Attributes unprotectedAttributes) {
        // These steps build the RSAES-OAEP parameters: SHA-256 as the hash, MGF1 over SHA-256 for
        // mask generation, and an empty label given as a specified P source; each recipient's copy
        // of the content key is wrapped with RSA under these parameters.
        AlgorithmIdentifier hashAID = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        AlgorithmIdentifier maskGenAID = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashAID);
        AlgorithmIdentifier pSource = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_pSpecified, new DEROctetString(new byte[] {}));
        RSAESOAEPparams oaepParams = new RSAESOAEPparams(hashAID, maskGenAID, pSource);
        AlgorithmIdentifier oaepAlgID = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, oaepParams);

        CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
        // One key-transport entry is added per recipient certificate, so each recipient can
        // decrypt with its own private key while the content itself is encrypted only once.
        for (X509Certificate recipient : recipients) {
            edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient, oaepAlgID).setProvider("BC"));
        }

        // Null means the message carries no unprotected attributes; otherwise they travel outside
        // the encryption and can be read without any key.
        if (unprotectedAttributes != null) {
            edGen.setUnprotectedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(unprotectedAttributes)));
        }

        CMSProcessableByteArray pb = new CMSProcessableByteArray(content);
        // The wall-clock timing only feeds the log line and has no effect on the output.
        long before = new Date().getTime();
        // The builder generates a fresh AES-256 key in GCM mode for this message and uses it to
        // encrypt the content; the RSA entries added above carry that key.
        CMSEnvelopedData ed = edGen.generate(pb, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_GCM).build());
        log.info("Encrypted document of {} bytes within {} ms", content.length, new Date().getTime() - before);

        return ed.getEncoded();
    }

    /**
     * Decrypts encoded <code>byte</code> array for the supplied recipient.
     *
     * @param encrypted
     *            the content to decrypt. Can not be null.
     * @param recipient
     *            the recipient this encrypted content is designed for
     * @param key
     *            the recipient's private key
     * @return the raw message as <code>byte</code> array
     */
    @SneakyThrows
    public static byte[] decrypt(final byte[] encrypted, X509Certificate recipient, PrivateKey key) {
        JceKeyTransEnvelopedRecipient decrypt = new JceKeyTransEnvelopedRecipient(key);

        CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(encrypted);

        // The lookup key is the issuer name and serial number of the given certificate, so it must
        // be the certificate the sender encrypted to; a certificate with a different issuer or
        // serial matches no entry.
        final X500Name issuer = new X500Name(recipient.getIssuerX500Principal().getName());
        final BigInteger serial = recipient.getSerialNumber();
        KeyTransRecipientId recipId = new KeyTransRecipientId(issuer, serial);
        RecipientInformation recipientInfo = parser.getRecipientInfos().get(recipId);

        byte[] recData;
        long before = new Date().getTime();
        // The private key unwraps the content key from this entry, and that key then decrypts the
        // content, so the private key must belong to the certificate used for the lookup.
        recData = recipientInfo.getContent(decrypt);
        log.info("Decrypted document of {} bytes within {} ms", encrypted.length, new Date().getTime() - before);
        return recData;
    }

    /**
     * Sign the supplied content
     * @param toSign
     *            the content to sign
     * @param encapsulate
     *            enable or disable encapsulation of the content
     * @param certificate
     *            the certificate
     * @param privateKey
     *            the private key
     * @param authenticatedAttributes
     *            the authenticated attributes
     * @return the signed data
     */
    public static byte[] sign(final byte[] toSign,
                                          boolean encapsulate,
                                             X509Certificate certificate,
                                          PrivateKey privateKey,
                                          Attributes authenticatedAttributes) {
        // A single certificate is treated as a chain of length one, making it both the signer
        // certificate and the only entry in the signing-certificate attribute.
        return signWithChain(toSign, encapsulate, new X509Certificate[]{certificate}, privateKey, authenticatedAttributes);
    }

    /**
     * Sign the supplied content.
     *
     * @param toSign
     *            the content to sign
     * @param encapsulate
     *            enable or disable encapsulation of the content
     * @param signingCertificateChain
     *            the certificate chain
     * @param signingKey
     *            the private key
     * @param authenticatedAttributes
     *            the authenticated attributes, may be null
     * @return the signed data
     */
    @SneakyThrows
    public static byte[] signWithChain(final byte[] toSign,
                                                           boolean encapsulate,
                                                              final X509Certificate[] signingCertificateChain,
                                                           final PrivateKey signingKey,
                                                           final Attributes authenticatedAttributes) {
        // Only the content, the chain and the key are checked; a null attributes argument is
        // allowed and means no caller-supplied attributes.
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(toSign);
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(signingCertificateChain);
        ILLEGAL_ARGUMENT_VALIDATOR.notEmpty(signingCertificateChain);
        ILLEGAL_ARGUMENT_VALIDATOR.noNullElements(signingCertificateChain);
        ILLEGAL_ARGUMENT_VALIDATOR.notNull(signingKey);

        byte[] signedData;

        CMSProcessableByteArray msg = new CMSProcessableByteArray(toSign);

        // The content signer uses RSA with SHA-256 and MGF1 padding through the BC provider, so
        // signingKey must be an RSA private key.
        ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256WITHRSAANDMGF1").setProvider("BC").build(signingKey);
        DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
        final JcaSignerInfoGeneratorBuilder sigGen = new JcaSignerInfoGeneratorBuilder(dcp);

        // Caller attributes come first, and content type, message digest, signing time and signing
        // certificate are appended after them.
        ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
        if (authenticatedAttributes != null) {
            for (Attribute attr : authenticatedAttributes.getAttributes()) {
                signedAttributes.add(attr);
            }
        }
        // Each appended attribute is a SEQUENCE of its type identifier and a SET of values, the
        // same structure as Attribute, which is the form the AttributeTable built below reads.
        signedAttributes.add(new DERSequence(new ASN1Encodable[]{
                CMSAttributes.contentType,
                new DERSet(CMSObjectIdentifiers.data)}));

        // The signed attributes come from a fixed table rather than being filled in by the
        // library, so the message digest has to be computed here over the exact bytes being
        // signed; a verifier recomputes it over the content and rejects any mismatch.
        DigestCalculator sha256Digester = dcp
                .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        OutputStream digestOutputStream = sha256Digester.getOutputStream();
        digestOutputStream.write(toSign);
        byte[] digest = sha256Digester.getDigest();

        signedAttributes.add(new DERSequence(new ASN1Encodable[]{CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))}));

        // The signing time is the local clock at the moment of signing.
        Date now = new Date();
        signedAttributes.add(new DERSequence(new ASN1Encodable[]{CMSAttributes.signingTime, new DERSet(new Time(now))}));

        final List<ESSCertIDv2> essCertIds = new ArrayList<>();

        // Builds one ESSCertIDv2 per chain entry, in chain order: the SHA-256 hash of the
        // certificate's encoding plus its issuer and serial number. For example, a chain of leaf
        // then CA yields two entries with the leaf first, so the first entry describes chain[0],
        // the same certificate used for the signer below.
        for (X509Certificate certificate : signingCertificateChain) {
            AlgorithmIdentifier signingCertAlgorithm =
                    new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
            DigestCalculator certDigester = dcp.get(signingCertAlgorithm);
            certDigester.getOutputStream().write(certificate.getEncoded());
            X500Name issuerName = new X500Name(certificate.getIssuerDN().getName());
            BigInteger serialNumber = certificate.getSerialNumber();

            IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(issuerName)), serialNumber);

            ESSCertIDv2 cert = new ESSCertIDv2(signingCertAlgorithm, certDigester.getDigest(), issuerSerial);
            essCertIds.add(cert);
        }

        final ESSCertIDv2[] essCertIdsArray = essCertIds.toArray(new ESSCertIDv2[0]);
        SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(essCertIdsArray);
        DERSet signingCertificateAttr = new DERSet(signingCertificateV2);
        Attribute signingCertificateV2Attr = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, signingCertificateAttr);
        signedAttributes.add(signingCertificateV2Attr);
        AttributeTable signedAttrs = new AttributeTable(signedAttributes);
        sigGen.setSignedAttributeGenerator(new SimpleAttributeTableGenerator(signedAttrs));

        // The first chain element is taken as the signer certificate, so it must match signingKey;
        // its issuer and serial become the signer identifier that verifySignatures looks up.
        SignerInfoGenerator signInfoGen = sigGen.build(sha256Signer, signingCertificateChain[0]);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(signInfoGen);

        // All chain certificates are embedded, which is what lets verifySignatures find the signer
        // certificate inside the message itself.
        for (X509Certificate cert : signingCertificateChain) {
            generator.addCertificate(new X509CertificateHolder(cert.getEncoded()));
        }

        // With encapsulate true the content is stored in the message and verifyAndExtract can
        // recover it; with false the message is detached, and only verifyDetached, given the same
        // content bytes, can check it.
        CMSSignedData s = generator.generate(msg, encapsulate);
        signedData = s.getEncoded();

        return signedData;
    }

    /**
     * Verifies the supplied signature.
     * @param c14nContent
     *            the signed content
     * @param signature
     *            the signature
     * @return true if the signature of the supplied object is correct, false otherwise
     */
    @SneakyThrows
    public static boolean verifyDetached(final byte[] c14nContent, final byte[] signature) {
        CMSSignedData s;
        boolean valid = false;
        // The content is supplied from outside because a detached message does not contain it; the
        // bytes must be exactly the ones that were signed.
        CMSProcessableByteArray rawObject = new CMSProcessableByteArray(c14nContent);
        s = new CMSSignedData(rawObject, signature);
        valid = verifySignatures(s);
        return valid;
    }

    /**
     * Verifies and extracts the raw data of the supplied content.
     * @param signature
     *            the signature to extract the raw data from
     * @param extractedObject
     *            the resulting object
     * @return true if the signature is valid
     */
    @SneakyThrows
    public static boolean verifyAndExtract(final byte[] signature, final OutputStream extractedObject) {
        CMSSignedData s;
        boolean valid = false;
        // This constructor reads the content from inside the message, so it suits messages signed
        // with encapsulate set to true.
        s = new CMSSignedData(signature);
        valid = verifySignatures(s);
        // The content is written to the stream whatever the verification result, so callers must
        // check the returned flag before using what was written.
        CMSProcessable signedContent = s.getSignedContent();
        signedContent.write(extractedObject);
        return valid;
    }

    @SneakyThrows
    private static boolean verifySignatures(final CMSSignedData signedData) {
        SignerInformationStore si = signedData.getSignerInfos();
        // A message without any signer is reported as invalid rather than trivially valid.
        if (si.size() > 0) {
            for (SignerInformation signerInfo : si.getSigners()) {
                SignerId sid = signerInfo.getSID();
                // Candidate certificates are the embedded ones that match the signer identifier;
                // nothing outside the message is consulted.
                Collection certs = signedData.getCertificates().getMatches(sid);
                boolean verified = false;
                X509Certificate cert = null;
                // Candidates are tried in turn until one verifies. Certificate-validity and
                // digest-mismatch failures are logged and the next candidate is tried, while any
                // other exception ends the whole check.
                for (Object inf : certs) {
                    cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate((X509CertificateHolder) inf);
                    SignerInformationVerifier vrf = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert);

                    try {
                        if (signerInfo.verify(vrf)) {
                            verified = true;
                            log.debug("Verified signature of signer {} successfully, using certificate {}.", sid, cert);
                            break;
                        }
                    } catch (CMSVerifierCertificateNotValidException | CMSSignerDigestMismatchException e) {
                        log.error("Error verifing signature of signer {}, using certificate {}.", sid, cert, e);
                    }
                }
                // Every signer must verify, and the first one that fails makes the whole result
                // false.
                if (!verified) {
                    log.error("Unable to verify signature of signer {}. No corresponding certificate resolved.", sid);
                    return false;
                }
            }
            return true;
        } else {
            log.error("Unable to verify signature. No signer infomration available.");
            return false;
        }
    }

    /**
     * Check if the supplied signature is qualified.
     * @param signature
     *            the signature
     * @return true if the signature of the supplied data is qualified
     */
    @SneakyThrows
    public static boolean isQualified(final byte[] signature) {
        // No signature is verified here; only the certificates embedded in the message are
        // examined.
        CMSSignedData s = new CMSSignedData(signature);
        SignerInformationStore si = s.getSignerInfos();

        for (SignerInformation signerInfo : si.getSigners()) {
            SignerId sid = signerInfo.getSID();

            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> certs = s.getCertificates().getMatches(sid);
            for (X509CertificateHolder inf : certs) {
                // The QCStatements extension is a sequence of statements, and the answer is true
                // as soon as any certificate matching any signer lists QcCompliance among them;
                // example: a certificate listing QcSSCD then QcCompliance returns true on the
                // second statement.
                Extension qcStatements = inf.getExtension(Extension.qCStatements);
                if (qcStatements != null) {
                    ASN1Sequence sequence = (ASN1Sequence) qcStatements.getParsedValue();
                    Iterator<ASN1Encodable> it = sequence.iterator();
                    while (it.hasNext()) {
                        ASN1Encodable enc = it.next();
                        QCStatement statement = QCStatement.getInstance(enc);
                        if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(statement.getStatementId())) {
                            return true;
                        }
                    }
                }
            }
        }

        // False also covers a message with no signers and one whose matching certificates carry no
        // such extension or statement.
        return false;
    }

}
