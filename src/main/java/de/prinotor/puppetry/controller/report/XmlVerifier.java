/*
 * Verifies XML signatures carried in a verify request. The variant is worked out from whether a
 * document and a signature object are present, and it decides which XML bytes, and for the
 * detached case which signature bytes, go to SignatureVerifier.verifySignatures. The returned
 * results add status errors when policies are implicit and no schemas were given. They also set an
 * overall VALID or INVALID conclusion, and fill a report when one is requested. The response
 * always ends with a verification result stamped with the current system time.
 */
package de.prinotor.puppetry.controller.report;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.verification.ResultMinor;
import de.prinotor.puppetry.controller.verification.SignatureVariant;
import de.prinotor.puppetry.controller.verification.TimestampType;
import de.prinotor.puppetry.controller.verification.VerificationResultMapper;
import de.prinotor.puppetry.controller.verification.conclusion.SimpleConclusion;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.VerificationResultType;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;

import java.io.StringWriter;
import java.security.SignatureException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

import org.etsi.uri._01903.v1_3.QualifyingPropertiesType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2000._09.xmldsig_.SignatureType;

public class XmlVerifier extends VerificationReportBuilder implements VerifyService {

  private static final Logger log = LoggerFactory.getLogger(XmlVerifier.class);
  private final PuppetryController connector;

  public XmlVerifier(PuppetryController connector) {
    this.connector = connector;
  }

  @Override
  public boolean isQualified(DocumentType doc, ExtendedSignatureObject sigObj) {
    // Always true, whatever document or signature object is passed.
    return true;
  }

  @Override
  public PuppetryController getConnector() {
    return connector;
  }

  @Override
  @SneakyThrows
  public VerifyDocumentResponse verify(VerifyDocument request) {
    try {
      DocumentType document = request.getDocument();
      ExtendedSignatureObject sigObj = request.getSignatureObject();
      // Unlike the CMS path, only the presence of the document and signature objects is tested
      // here, not their Base64 content.
      SignatureVariant variant = SignatureVariant.resolve(
          document != null,
          sigObj != null
      );
      VerifyDocument.OptionalInputs resoptions = request.getOptionalInputs();
      VerifyDocumentResponse response = new VerifyDocumentResponse();
      VerificationResultMapper conclusionMapper = new VerificationResultMapper();;
      VerificationReportType report = new VerificationReportType();
      VerifyDocumentResponse.OptionalOutputs outputs = new VerifyDocumentResponse.OptionalOutputs();
      byte[] xml, sig;
      switch (variant) {
        case DETACHED: {
          // Prefers Base64XML and falls back to the Base64Data value.
          xml = document.getBase64XML() != null  ? document.getBase64XML() : document.getBase64Data().getValue();
          sig = sigObj.getBase64Signature().getValue();
          break;
        }
        case ENVELOPED: {
          xml = document.getBase64XML() != null  ? document.getBase64XML() : document.getBase64Data().getValue();
          sig = null;
          break;
        }
        case ENVELOPING: {
          // A binary signature is used as the XML input when it is present; otherwise the
          // structured Signature element is serialised below.
          if (sigObj.getBase64Signature() != null && sigObj.getBase64Signature().getValue() != null) {
            xml = sigObj.getBase64Signature().getValue();
          } else {
            // no binary signature given: serialize the XML signature element instead
            try {
              // Listing QualifyingPropertiesType in the context lets content of that type nested
              // in the signature be marshalled together with it.
              Marshaller m = JAXBContext.newInstance(
                  SignatureType.class,
                  QualifyingPropertiesType.class
              ).createMarshaller();
              // The wrapper supplies the element name Signature in the XML-DSig namespace for the
              // marshalled output.
              QName qName = new QName("http://www.w3.org/2000/09/xmldsig#", "Signature");
              JAXBElement<SignatureType> sigEl = new JAXBElement<>(qName, SignatureType.class, sigObj.getSignature());
              StringWriter writer = new StringWriter();
              m.marshal(sigEl, writer);
              // getBytes() without an argument uses the platform default charset.
              xml = writer.toString().getBytes();
            } catch (JAXBException e) {
              log.error("Could marshall Signature element", e);
              // Rethrown as DatatypeConfigurationException so the outer handler turns it into a
              // SignatureException.
              throw new DatatypeConfigurationException("Could marshall Signature element", e);
            }
          }
          sig = null;
          break;
        }
        default: {
          // The outer handler only catches DatatypeConfigurationException, so this exception
          // leaves the method unchanged through @SneakyThrows.
          throw new SignatureException(Formatter.format("Unsupported signature variant [{}]", variant));
        }
      }
      String shortText = (document != null) && (document.getShortText() != null) ? document.getShortText() : "Doc-1";
      List<VerificationResult2> results = SignatureVerifier.verifySignatures(xml, sig, shortText);
      // Example: one result with policy "IMPLICIT_POLICY" and no Schemas in the options adds
      // E4193, and E4124 is added as well if any result is flagged; each error is applied to the
      // current status.
      if (results.stream().anyMatch(r -> !r.hasExplicitPolicy())) {
        if (resoptions == null || resoptions.getSchemas()==null) {
          response.setStatus(ErrorStatusFactory.applyError(response.getStatus(), ConError.E4193));
          if (results.stream().anyMatch(VerificationResult2::isFlagged)) {
            response.setStatus(ErrorStatusFactory.applyError(response.getStatus(), ConError.E4124_DOCUMENT_NOT_CONFORM_TO_QES_RULES));
          }
        }
      }
      // allMatch is true for an empty list, so a verification that returns no signatures ends with
      // the VALID conclusion.
      if (results.stream().allMatch(r -> r.isValid())) {
        conclusionMapper.addConclusion(new SimpleConclusion("Signature",
            ResultMinor.ON_ALL_DOCUMENTS,
            de.prinotor.puppetry.controller.verification.VerificationResult2.VALID,
            null));
      } else {
        conclusionMapper.addConclusion(new SimpleConclusion("Signature",
            ResultMinor.INCORRECT_SIGNATURE,
            de.prinotor.puppetry.controller.verification.VerificationResult2.INVALID,
            null));
      }
      // The report object is attached before it is filled; when no report is requested the
      // optional outputs are never set.
      if ((resoptions != null) && (resoptions.getReturnVerificationReport() != null)) {
        outputs.setVerificationReport(report);
        response.setOptionalOutputs(outputs);
        fillVerificationReport(results, resoptions.getReturnVerificationReport(), report);
      }

      // The timestamp is the current system time, labelled SYSTEM_TIMESTAMP, not a time taken from
      // the signature.
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTime(new Date());
      final XMLGregorianCalendar xgc = DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
      response.setVerificationResult(
          new VerificationResultType(
              conclusionMapper.getStatusName(),
              TimestampType.SYSTEM_TIMESTAMP.name(),
              xgc)
      );
      return response;
    } catch (DatatypeConfigurationException e) {
      final String message = "Unable to verify Signature of Document. Reason: " + e.getMessage();
      log.error(message, e);
      throw new SignatureException(message, e);
    }
  }

}
