/*
 * Defines how a signer signs a batch of requests and verifies a document, and provides factories
 * that choose the job or verifier implementation for a signature type. createSignatureJob derives
 * the type from the request itself through SignatureType2.detectFromRequest. createVerifier
 * instead takes a type the caller has already determined.
 */
package de.prinotor.puppetry.controller.verification;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.report.CmsVerifier;
import de.prinotor.puppetry.controller.report.SignOperation;
import de.prinotor.puppetry.controller.report.SignService;
import de.prinotor.puppetry.controller.report.VerifyService;
import de.prinotor.puppetry.controller.report.XmlVerifier;
import de.prinotor.puppetry.controller.pdf.PdfSignatureStrategy;
import de.prinotor.puppetry.controller.signature.job.smime.SmimeSignatureStrategy;
import de.prinotor.puppetry.controller.signature.job.smime.SmimeVerifier;
import de.prinotor.puppetry.controller.signature.job.xml.XadesSignatureController;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;

import java.security.SignatureException;
import java.util.List;

public interface SignatureProcessor {

    List<SignResponse> signDocuments(ContextType ctx, PluggedCard card, List<SignRequest> signRequests, ConfirmationLevel confirmationLevel);

    VerifyDocumentResponse verifyDocument(VerifyDocument document, VerifyService verifyService) throws SignatureException;

    static SignService createSignatureJob(PuppetryController service, SignRequest signRequest) throws ConnectorException {

        SignService signJob = null;

        // detectFromRequest either returns a constant, falling back to CMS, or throws, so this
        // switch never receives null.
        switch (SignatureType2.detectFromRequest(signRequest)) {

            case PDF:
                signJob = new PdfSignatureStrategy(service, signRequest);
                break;
            case S_MIME:
                signJob = new SmimeSignatureStrategy(service, signRequest);
                break;
            case CMS:
            case PKCS1:
                // CMS and PKCS#1 share one implementation, which receives the re-detected type to
                // tell them apart. The second detection sees the same request and so yields the
                // same type as the switch.
                signJob = new SignOperation(service, signRequest, SignatureType2.detectFromRequest(signRequest));
                break;
            case XML:
                signJob = new XadesSignatureController(service, signRequest);
                break;
            default:
                break;
        }

        // Any constant without a case above leaves signJob null and ends here with E4111 instead
        // of returning null.
        if (signJob == null) {
            throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT);
        }

        return signJob;
    }

    static VerifyService createVerifier(PuppetryController service, SignatureType2 signatureType) throws ConnectorException {

        VerifyService verifier;

        // PDF shares the XML verifier and PKCS#1 shares the CMS verifier. A type with no case gets
        // E4001, unlike the E4111 used when a signing job cannot be created.
        switch (signatureType) {
            case CMS:
            case PKCS1:
                verifier = new CmsVerifier(service);
                break;
            case PDF:
            case XML:
                verifier = new XmlVerifier(service);
                break;
            case S_MIME:
                verifier = new SmimeVerifier(service);
                break;
            default:
                throw new ConnectorException(ConError.E4001_INTERNAL);
        }

        return verifier;
    }

}
