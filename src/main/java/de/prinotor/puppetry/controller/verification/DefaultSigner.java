/*
 * Signs a batch of sign requests with a card's C_SIG key and certificate chain, and verifies
 * documents by handing them to a given verifier. Each request first becomes a signature job chosen
 * by its detected type. Every job then signs with the same chain and key, and any failure ends the
 * whole batch as a ConnectorException.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSigner extends AbstractSigner {

    private static final Logger logger = LoggerFactory.getLogger(DefaultSigner.class);

    public DefaultSigner(PuppetryController service) {
        super(service);
    }

    @Override
    @SneakyThrows
    public List<SignResponse> signDocuments(ContextType ctx, PluggedCard card, List<SignRequest> signRequests, ConfirmationLevel confirmationLevel) {
        final List<SignResponse> response = new ArrayList<>();

        try {
            // All jobs are built before the card is accessed, so a single request of an
            // unsupported type fails with E4111 before any certificate or key is read or any
            // document is signed.
            final List<SignService> signJobs = new ArrayList<>();

            for (SignRequest request : signRequests) {
                signJobs.add(SignatureProcessor.createSignatureJob(super.getService(), request));
            }

            final CertRefEnum crefType = CertRefEnum.C_SIG;
            final var certArray = super.getCertificateChain(card, crefType);
            final var privKey = KeyProvider.getPrivateKey(card, crefType);

            // Responses keep the order of signRequests. If a later job fails, the responses
            // already produced are dropped along with the exception.
            for (SignService signJob : signJobs) {
                response.add(signJob.sign(card, certArray, signJob.getRequest(), privKey, false));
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
