/*
 * Signs a batch of sign requests with a card's QES key and certificate chain, and verifies
 * documents through a given verifier. Requests become type-specific signature jobs, and all of
 * them sign with one chain and key, passing true as the last sign argument where the C_SIG signer
 * passes false. Checked and runtime failures other than ConnectorException become E4001.
 */
package de.prinotor.puppetry.controller.verification;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.security.KeyProvider;
import de.prinotor.puppetry.controller.report.SignService;
import de.prinotor.puppetry.controller.report.VerifyService;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationReportType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportingSigner extends AbstractSigner {

    private static final Logger logger = LoggerFactory.getLogger(ReportingSigner.class);

    public ReportingSigner(PuppetryController service) {
        super(service);

        // This sets a JVM-wide system property, so every later TransformerFactory.newInstance() in
        // the process uses the named JDK-internal XSLTC factory, not only this signer's. The
        // property is set again each time an instance is constructed.
        System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    }

    @Override
    @SneakyThrows
    public List<SignResponse> signDocuments(ContextType ctx, PluggedCard card, List<SignRequest> signRequests, ConfirmationLevel confirmationLevel) {
        final List<SignResponse> response = new ArrayList<>();

        try {
            final List<SignService> signJobs = new ArrayList<>();

            // Jobs are created for every request first, so an unsupported signature type fails
            // with E4111 before the card's certificate or key is read.
            for (SignRequest request : signRequests) {
                signJobs.add(SignatureProcessor.createSignatureJob(super.getService(), request));
            }


            // only HBAs sign here, and an HBA's signature certificate is its QES one (it has no C_SIG)
            final CertRefEnum crefType = CertRefEnum.C_QES;
            // The C_QES chain and key are fetched once and shared by all jobs.
            final var certArray = super.getCertificateChain(card, crefType);

            // The key is looked up with the same reference type as the chain, so the signing key
            // and the certificates handed to each job both come from the card's QES entry.
            final var privKey = KeyProvider.getPrivateKey(card, crefType);

            for (SignService signJob : signJobs) {
                SignResponse signResponse = signJob.sign(card, certArray, signJob.getRequest(), privKey, true);

                // Stub: the objects below are created but not attached to the response.
                if (signJob.getRequest().isIncludeRevocationInfo()) {

                    VerificationReportType verificationReport = null;

                    SignResponse.OptionalOutputs oopt = signResponse.getOptionalOutputs();
                    if (oopt == null) {
                        oopt = new SignResponse.OptionalOutputs();
                    }

                    if (oopt.getVerificationReport() == null) {
                        verificationReport = new VerificationReportType();
                    }
                }

                // Responses are added in request order, and a failure in any job throws away those
                // already built.
                response.add(signResponse);
            }

            return response;
        } catch (ConnectorException e) {
            logger.error("Unable to sign document. Reason: " + e.getMessage(), e);
            throw e;
        } catch (RuntimeException | CertificateException | IOException e) {
            logger.error("Unable to sign document. Reason: " + e.getMessage(), e);
            throw new ConnectorException(ConError.E4001_INTERNAL, e.getMessage(), e);
        }
    }

    @Override
    @SneakyThrows
    public VerifyDocumentResponse verifyDocument(VerifyDocument document, VerifyService verifyService) {
        try {
            return verifyService.verify(document);
        } catch (SignatureException e) {
            logger.error("Unable to verify document. Reason: " + e.getMessage(), e);
            throw new ConnectorException(ConError.E4001_INTERNAL, e.getMessage(), e);
        }
    }

}
