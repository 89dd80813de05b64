/*
 * Parses an S/MIME message into one VerificationResult2 per signer. parseSignatures accepts
 * pkcs7-mime messages and detached multipart/signed messages and builds an SMIMESigned view of
 * either form. For each SignerInformation it extracts the signer certificate from the message,
 * checks the signature with it, and reads the serial number, subject name and signing time. Each
 * result also gets a CMSSignedData rebuilt from the message's signer infos, certificates, CRLs and
 * signed content. findAttributeValue supplies the first value of a signed attribute.
 */
package de.prinotor.puppetry.controller.signature.job.smime;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.puppetry.controller.mail.MailMessageUtil;
import de.prinotor.puppetry.controller.report.VerificationResult2;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEToolkit;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

public class SmimeSignatureReader {

    @SneakyThrows
    public static List<VerificationResult2> parseSignatures(byte[] data)
            throws IOException, MessagingException, CMSException, SMIMEException, OperatorCreationException, CertificateException {
        final List<VerificationResult2> results = new ArrayList<>();

        MimeMessage message = MailMessageUtil.parseEml(data);

        // Anything other than the two pkcs7-mime types or multipart/signed is rejected with E4111
        // before any parsing takes place.
        if (!(message.isMimeType("application/pkcs7-mime") || message.isMimeType("application/x-pkcs7-mime") || message.isMimeType("multipart/signed")))
        {
            throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT);
        }

        // This flag decides, at every later toolkit call, whether the MimeMultipart body or the
        // whole message is passed in. All those calls must use the same form.
        boolean isMultipart = message.isMimeType("multipart/signed");

        SMIMESigned s = isMultipart ? new SMIMESigned((MimeMultipart) message.getContent()) : new SMIMESigned(message);

        Collection<SignerInformation> signers = s.getSignerInfos().getSigners();

        Iterator<SignerInformation> iterator = signers.iterator();

        SMIMEToolkit kit = new SMIMEToolkit(new BcDigestCalculatorProvider());

        while (iterator.hasNext())
        {
            SignerInformation signer = iterator.next();


            // The certificate matching this signer is taken from the certificates carried in the
            // message itself. The check below therefore tests the signature against that embedded
            // certificate; no chain or trust check happens here.
            X509CertificateHolder cert = isMultipart ? kit.extractCertificate((MimeMultipart) message.getContent(), signer) : kit.extractCertificate(message, signer);

            SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert);
            // The serial number comes from the signer identifier (SID), not from the extracted
            // certificate.
            String serialNumber = signer.getSID().getSerialNumber().toString();
            // Takes the first value of the first subject RDN with attribute type 2.5.4.3. A
            // subject without such an RDN makes the [0] index throw
            // ArrayIndexOutOfBoundsException.
            String signerName = (cert.getSubject().getRDNs(new ASN1ObjectIdentifier("2.5.4.3")))[0].getFirst().getValue().toString();
            boolean isValid;
            try {
                isValid = isMultipart ? kit.isValidSignature((MimeMultipart) message.getContent(), verifier) : kit.isValidSignature(message, verifier);
            } catch (SMIMEException e) {
                // a message changed after signing no longer matches its signed digest: not valid
                if (!(e.getCause() instanceof CMSSignerDigestMismatchException)) {
                    // Any other S/MIME failure propagates and aborts the whole parse, so no result
                    // is returned for any signer.
                    throw e;
                }
                isValid = false;
            }
            // Stays at the current time when the signer has no signing-time signed attribute.
            Date signingTime = new Date();

            ASN1Encodable time = findAttributeValue(signer.getSignedAttributes(), PKCSObjectIdentifiers.pkcs_9_at_signingTime);
            // Time.getInstance reads both UTCTime and GeneralizedTime encodings of the attribute
            // value.
            if (time != null) signingTime = Time.getInstance(time).getDate();

            byte[] sigBytes = signer.getSignature();
            // The Bouncy Castle holder is converted to a Java certificate so DSS can wrap it as a
            // CertificateToken.
            CertificateToken token = new CertificateToken(CertificateWrapper.toJavaCertificate(cert));
            VerificationResult2 result = new VerificationResult2(serialNumber, signerName, isValid, signingTime, sigBytes, null, token);

            // Rebuilds a CMSSignedData that holds all signer infos, certificates and CRLs and
            // encapsulates the signed content (true). Every result therefore gets the same full
            // structure, not one limited to its own signer.
            CMSTypedData signedContent = s.getSignedContent();

            CMSSignedDataGenerator ss = new CMSSignedDataGenerator();
            ss.addSigners(s.getSignerInfos());
            ss.addCertificates(s.getCertificates());
            ss.addCRLs(s.getCRLs());

            CMSSignedData cmsData = ss.generate(signedContent, true);

            result.setCms(cmsData);

            results.add(result);
        }
        return results;
    }

    /**
     * Returns the first value of the attribute. It returns null when the table is null, the
     * attribute is absent, or its value set is empty.
     */
    private static ASN1Encodable findAttributeValue(AttributeTable table, ASN1ObjectIdentifier attributeId) {
        Attribute attr = (table != null) ? table.get(attributeId) : null;
        if (attr != null) {
            ASN1Set attrValues = attr.getAttrValues();
            if (attrValues != null && attrValues.size() > 0) {
                return attr.getAttrValues().getObjectAt(0);
            }
        }
        return null;
    }

}
