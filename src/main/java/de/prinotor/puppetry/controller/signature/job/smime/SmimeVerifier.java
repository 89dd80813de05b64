/*
 * Verifies an S/MIME message passed as the request's Base64Signature and builds the VerifyDocument
 * response. verify parses every signer through SmimeSignatureReader. It fills the attached
 * verification report only when the caller asks for one through ReturnVerificationReport.
 * applyVerificationTime from the VerificationReportBuilder base class then finishes the response
 * from the results. Checked parsing and report failures are logged and rethrown as
 * SignatureException.
 */
package de.prinotor.puppetry.controller.signature.job.smime;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.report.VerificationReportBuilder;
import de.prinotor.puppetry.controller.report.VerificationResult2;
import de.prinotor.puppetry.controller.report.VerifyService;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.mail.MessagingException;
import javax.xml.datatype.DatatypeConfigurationException;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeVerifier extends VerificationReportBuilder implements VerifyService {

    private final static Logger logger = LoggerFactory.getLogger(SmimeVerifier.class);

    private final PuppetryController context;

    public SmimeVerifier(PuppetryController context) {
        this.context = context;
    }

    @Override
    public boolean isQualified(DocumentType document, ExtendedSignatureObject signatureObject) {
        // Every document counts as qualified; neither argument is looked at.
        return true;
    }

    @Override
    public PuppetryController getConnector() {
        return context;
    }

    @Override
    @SneakyThrows
    public VerifyDocumentResponse verify(VerifyDocument request) {
        try {

            final VerifyDocument.OptionalInputs inputs = request.getOptionalInputs();
            final VerifyDocumentResponse response = new VerifyDocumentResponse();
            final VerificationReportType report = new VerificationReportType();
            VerifyDocumentResponse.OptionalOutputs outputs = new VerifyDocumentResponse.OptionalOutputs();

            // The message is read from the signature object, not from a document input. A request
            // without a Base64Signature throws NullPointerException here, which the catch list
            // below does not cover.
            final byte[] signatureBytes = request.getSignatureObject().getBase64Signature().getValue();
            // The report is attached before it is filled, so the response always carries one; it
            // stays empty when no report was requested.
            outputs.setVerificationReport(report);
            response.setOptionalOutputs(outputs);

            final List<VerificationResult2> verificationResults = SmimeSignatureReader.parseSignatures(signatureBytes);

            // Both checks are needed because OptionalInputs and ReturnVerificationReport may each
            // be absent; in either case the report stays unfilled.
            if (inputs != null) {
                if (inputs.getReturnVerificationReport() != null) {
                    fillVerificationReport(verificationResults, inputs.getReturnVerificationReport(), report);
                }
            }

            applyVerificationTime(request, response, verificationResults);

            return response;

        } catch (DatatypeConfigurationException | IOException | MessagingException | CMSException | SMIMEException | OperatorCreationException | CertificateException e) {
            final String msg = "Unable to verify SMIME signature.";
            logger.error(msg, e);
            // @SneakyThrows lets this checked SignatureException leave verify, which has no throws
            // clause.
            throw new SignatureException(msg, e);
        }
    }

}
