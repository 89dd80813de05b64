/*
 * Verifies CMS signatures carried in a verify request and turns each signer into a result for the
 * response. verify works out the signature variant from whether the document carries data and
 * whether the signature object carries a binary signature. It checks the signature with CmsUtils,
 * then parses the same bytes into CMSSignedData to read each signer's serial, common name, signing
 * time, signature value and certificate into VerificationResult2 objects. Those results feed the
 * inherited report filling and verification-time steps. isQualified hands the QES check to
 * CmsUtils.
 */
package de.prinotor.puppetry.controller.report;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.commons.crypt.cms.CmsUtils;
import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.verification.SignatureVariant;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.xml.datatype.DatatypeConfigurationException;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;
import oasis.names.tc.dss._1_0.core.schema.SignatureObject;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmsVerifier extends VerificationReportBuilder implements VerifyService {

  private static final Logger log = LoggerFactory.getLogger(CmsVerifier.class);
  /**
   * Returned by getConnector, which overrides a method of VerificationReportBuilder because
   * VerifyService declares no such method.
   */
  private final PuppetryController connector;

  public CmsVerifier(PuppetryController connector) {
    this.connector = connector;
  }

  @Override
  public PuppetryController getConnector() {
    return connector;
  }

  @Override
  @SneakyThrows
  public VerifyDocumentResponse verify(VerifyDocument request) {

    VerifyDocumentResponse response = new VerifyDocumentResponse();

    try {
      DocumentType document = request.getDocument();
      ExtendedSignatureObject sigObj = request.getSignatureObject();
      VerifyDocument.OptionalInputs resoptions = request.getOptionalInputs();
      boolean valid;
      CMSSignedData cms;
      // The switch below relies on the variant matching the inputs that are present: DETACHED
      // reads both document data and signature, ENVELOPED only the document, and ENVELOPING only
      // the signature.
      SignatureVariant variant = SignatureVariant.resolve(
          Optional.ofNullable(document)
              .map(DocumentType::getBase64Data)
              .isPresent(),
          Optional.ofNullable(request)
              .map(VerifyDocument::getSignatureObject)
              .map(SignatureObject::getBase64Signature)
              .isPresent()
      );
      switch (variant) {
        case DETACHED: {
          byte[] content = document.getBase64Data().getValue();
          byte[] required = sigObj.getBase64Signature().getValue();
          // The boolean comes from CmsUtils, and the CMSSignedData is built separately from the
          // same content and signature so the signers can be listed below.
          valid = CmsUtils.verifyDetached(content, required);
          CMSProcessableByteArray raw = new CMSProcessableByteArray(content);
          cms = new CMSSignedData(raw, required);
          break;
        }
        case ENVELOPED: {
          byte[] content = document.getBase64Data().getValue();
          // The extracted content goes to a throwaway stream; only the returned validity flag is
          // kept.
          valid = CmsUtils.verifyAndExtract(content, new ByteArrayOutputStream());
          cms = new CMSSignedData(content);
          break;
        }
        case ENVELOPING: {
          byte[] content = sigObj.getBase64Signature().getValue();
          valid = CmsUtils.verifyAndExtract(content, new ByteArrayOutputStream());
          cms = new CMSSignedData(content);
          break;
        }
        // The thrown exception is caught by the handler at the end of the method and wrapped again
        // there.
        default: {
          throw new SignatureException(Formatter.format("Unsupported signature variant [{}]", variant));
        }
      }
      final VerifyDocumentResponse.OptionalOutputs outputs = new VerifyDocumentResponse.OptionalOutputs();
      response.setOptionalOutputs(outputs);
      // Used as the document name in every result; it falls back to "Doc-1" when there is no
      // document or short text.
      final String shortText = (request.getDocument() != null)
          && (request.getDocument().getShortText() != null) ? request.getDocument().getShortText()
          : "Doc-1";
      final List<VerificationResult2> results = new ArrayList<>();
      // Produces one result per signer, and every result gets the same single validity flag
      // computed above.
      for (SignerInformation signerEl : cms.getSignerInfos().getSigners()) {
        // Takes the first certificate that matches the signer identifier; if none matches, next()
        // throws and the handler at the end wraps the error.
        X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(
            signerEl.getSID()).iterator().next();
        final String serial = signerEl.getSID().getSerialNumber().toString();
        // common name (CN) of the signer certificate
        final String subject = cert.getSubject().getRDNs(
            new ASN1ObjectIdentifier("2.5.4.3"))[0].getFirst().getValue().toString();
        // Defaults to the current time, so a signer whose signed attributes hold no signingTime is
        // reported as signed now.
        Date signingTime = new Date();
        ASN1Encodable attribute = findAttribute(signerEl.getSignedAttributes(),
            PKCSObjectIdentifiers.pkcs_9_at_signingTime);
        if (attribute != null) {
          signingTime = Time.getInstance(attribute).getDate();
        }
        final byte[] signcontent = signerEl.getSignature();
        final VerificationResult2 res =
            new VerificationResult2(serial, subject, valid,
                signingTime, signcontent, shortText,
                new CertificateToken(CertificateWrapper.toJavaCertificate(cert)));
        results.add(res);
      }
      // The report is only built when the caller asked for it; the optional outputs are attached
      // either way, possibly empty.
      if ((resoptions != null) && (resoptions.getReturnVerificationReport() != null)) {
        final VerificationReportType report = new VerificationReportType();
        fillVerificationReport(results, resoptions.getReturnVerificationReport(), report);
        outputs.setVerificationReport(report);
      }
      applyVerificationTime(request, response, results);
    } catch (Exception e) {
      log.error("Unable to verify detached signature. Reason: " + e.getMessage(), e);
      throw new SignatureException("Unable to verify detached signature.", e);
    }
    return response;
  }

  /**
   * Returns the first value of the attribute, or null when the table is null, the attribute is
   * absent or it has no values.
   */
  private static ASN1Encodable findAttribute(AttributeTable table,
                                             ASN1ObjectIdentifier oid) {
    Attribute attribute = (table != null) ? table.get(oid) : null;
    if (attribute != null) {
      ASN1Set values = attribute.getAttrValues();
      if (values != null && values.size() > 0) {
        return attribute.getAttrValues().getObjectAt(0);
      }
    }
    return null;
  }

  /**
   * Checks the binary signature when a signature object is given, otherwise the document data; any
   * exception, such as a missing Base64 element, yields false.
   */
  @Override
  public boolean isQualified(DocumentType doc, ExtendedSignatureObject sigObj) {
    try {
      if (sigObj != null) {
        return CmsUtils.isQualified(sigObj.getBase64Signature().getValue());
      } else {
        return CmsUtils.isQualified(doc.getBase64Data().getValue());
      }
    } catch (Exception e) {
      log.error("Unable to perform QES/nonQES check. Reason: " + e.getMessage(), e);
      return false;
    }
  }

}
