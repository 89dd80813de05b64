/*
 * Builds CMS SignedData with Bouncy Castle, with the signing key and its certificate chain fixed
 * at construction. createSignature picks a path by SigUpdateType: a new signature wraps the raw
 * data, while parallel and counter updates first parse data through signatureWithDocument and
 * rebuild the signature around its signed content. Every path gets its signer from
 * signerInfoGenerator, which builds the JCA algorithm name from the requested digest and the key's
 * own algorithm.
 */
package de.prinotor.puppetry.controller.sigupdate;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Creates the CMS signatures of the signature service with a card's key: a new signature over a
 * document, or, for a signature update, a parallel signature or a counter signature of an existing
 * CMS signature.
 */
public class SigningEngine {

    private final PrivateKey key;

    /**
     * The first certificate identifies the signer, so the array must not be empty; the whole chain
     * is embedded in every signature.
     */
    private final X509Certificate[] chain;

    public SigningEngine(PrivateKey key, X509Certificate[] chain) {
        this.key = key;
        this.chain = chain;
    }

    /**
     * @param data            the document, or for an update the existing CMS signature
     * @param updateType      whether to sign anew or to update the signature in data
     * @param digestAlgorithm the digest of the signature
     * @param includeEContent whether the signature carries the document
     * @return the DER encoded CMS signature
     */
    public byte[] createSignature(byte[] data, SigUpdateType updateType, DigestAlgorithm digestAlgorithm,
            boolean includeEContent) {
        try {
            final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));

            // A null updateType makes the switch throw NullPointerException, which the catch below
            // does not convert.
            switch (updateType) {
                case PARALLEL: {
                    final CMSSignedData existing = signatureWithDocument(data);
                    // The new signer is added beside the parsed ones, so the result holds every
                    // earlier signature plus one more over the same content; the old certificates
                    // are merged with the chain.
                    generator.addSignerInfoGenerator(signerInfoGenerator(digestAlgorithm));
                    generator.addSigners(existing.getSignerInfos());
                    generator.addCertificates(existing.getCertificates());
                    // The content comes from the old signature, not from data, which here is the
                    // encoded signature itself.
                    return generator.generate(existing.getSignedContent(), includeEContent).getEncoded();
                }
                case COUNTERINCLUDING:
                case COUNTEREXCLUDING: {
                    final CMSSignedData existing = signatureWithDocument(data);
                    final CMSSignedDataGenerator counterGenerator = new CMSSignedDataGenerator();
                    counterGenerator.addSignerInfoGenerator(signerInfoGenerator(digestAlgorithm));
                    final List<SignerInformation> signers = new ArrayList<>();
                    // A separate generator counter-signs each existing signer, and the counter
                    // signature is attached to that signer as an unsigned attribute; no new
                    // top-level signer is added.
                    for (SignerInformation signer : existing.getSignerInfos().getSigners()) {
                        signers.add(SignerInformation.addCounterSigners(signer,
                                counterGenerator.generateCounterSigners(signer)));
                    }
                    generator.addSigners(new SignerInformationStore(signers));
                    generator.addCertificates(existing.getCertificates());
                    // Whether the document is encapsulated follows the update type alone, not
                    // includeEContent: only COUNTERINCLUDING keeps it.
                    return generator.generate(existing.getSignedContent(), updateType == SigUpdateType.COUNTERINCLUDING)
                            .getEncoded();
                }
                case NEW:
                default:
                    generator.addSignerInfoGenerator(signerInfoGenerator(digestAlgorithm));
                    // data is signed as given, and includeEContent chooses between an attached and
                    // a detached signature.
                    return generator.generate(new CMSProcessableByteArray(data), includeEContent).getEncoded();
            }
        } catch (CMSException | IOException | OperatorCreationException | CertificateEncodingException e) {
            throw new IllegalArgumentException("Could not create the signature: " + e.getMessage(), e);
        }
    }

    private static CMSSignedData signatureWithDocument(byte[] data) throws CMSException {
        final CMSSignedData existing = new CMSSignedData(data);
        // A detached signature is refused, because its content is needed to regenerate the
        // signature; this IllegalArgumentException is not among the caught types and escapes
        // unchanged.
        if (existing.getSignedContent() == null) {
            throw new IllegalArgumentException("The signature to update does not carry the signed document");
        }
        return existing;
    }

    private org.bouncycastle.cms.SignerInfoGenerator signerInfoGenerator(DigestAlgorithm digestAlgorithm)
            throws OperatorCreationException, CertificateEncodingException {
        // For example a digest named SHA256 with an RSA key gives SHA256withRSA; the digest
        // calculators come from the default JCA provider.
        final String algorithm = digestAlgorithm.getName() + "with" + key.getAlgorithm();
        return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder(algorithm).build(key), chain[0]);
    }
}
