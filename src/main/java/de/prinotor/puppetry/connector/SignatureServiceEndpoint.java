/*
 * Exposes a SOAP signature service that verifies documents, signs documents with a plugged card,
 * hands out job numbers and cancels running signatures. signDocument runs performSignature on a
 * cached thread pool and blocks on the Future, which it keeps in runningSignatures under its job
 * number so a separate stopSignature request can cancel it. performSignature checks context, card
 * type, user id, PIN, certificate expiry and any configured error before registering the job
 * number in a bounded queue of recently used numbers, and only then signs. Each operation's work
 * is wrapped in a CallContext with entering/exiting, and failures are turned into a FaultMessage
 * through ErrorStatusFactory.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.puppetry.signature.policy.SignaturePolicy2;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.controller.report.VerifyService;
import de.prinotor.puppetry.controller.verification.ConfirmationLevel;
import de.prinotor.puppetry.controller.verification.DefaultSigner;
import de.prinotor.puppetry.controller.verification.ReportingSigner;
import de.prinotor.puppetry.controller.verification.SignatureProcessor;
import de.prinotor.puppetry.controller.verification.SignatureType2;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.qes.QesData;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.GetJobNumber;
import de.dranovia.ws.conn.signatureservice.v7.GetJobNumberResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignDocument;
import de.dranovia.ws.conn.signatureservice.v7.SignDocumentResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;
import de.dranovia.ws.conn.signatureservice.v7.StopSignature;
import de.dranovia.ws.conn.signatureservice.v7.StopSignatureResponse;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;
import de.dranovia.ws.conn.signatureservice.wsdl.v7.FaultMessage;
import de.dranovia.ws.conn.signatureservice.wsdl.v7.SignatureServicePortType;

import java.security.SignatureException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jws.WebService;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;
import oasis.names.tc.dss_x._1_0.profiles.signaturepolicy.schema_.SignaturePolicyDetailsType;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.prinotor.puppetry.domain.config.connection.ConError.E1021_CERTIFICATE_NOT_VALID_TIME;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4003_NO_USERID_IN_CONTEXT;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4047_CARD_HANDLE_INVALID;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4085_ACCESS_NOT_ALLOWED;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4126_CARD_TYPE_NOT_ALLOWED_FOR_SIGNATURE;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4243;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4252_JOBNUMBER_ALREADY_USED;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.GET_JOB_NUMBER;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.SIGN_DOCUMENT;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.STOP_SIGNATURE;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.VERIFY_DOCUMENT;

@WebService(endpointInterface = "de.dranovia.ws.conn.signatureservice.wsdl.v7.SignatureServicePortType")
public class SignatureServiceEndpoint extends AbstractConnectorService implements ServiceEndpointVersionInfo, SignatureServicePortType {

    private static final Logger logger = LoggerFactory.getLogger(SignatureServiceEndpoint.class);

    /**
     * Shared by all getJobNumber calls and only changed while holding the jobNumberFormat lock; it
     * is never reset, and the modulo at use keeps the printed part within 000 to 999.
     */
    private int jobCounter = 0;
    /**
     * DecimalFormat instances are not thread-safe, so getJobNumber also uses this object as its
     * lock; the pattern pads to three digits, e.g. 7 becomes "007".
     */
    private final DecimalFormat jobNumberFormat = new DecimalFormat("000");
    /**
     * Holds the last 999 registered job numbers; once full, each add evicts the oldest entry,
     * which makes that number acceptable again.
     */
    private final CircularFifoQueue<String> usedJobNumbers = new CircularFifoQueue<>(999);

    /**
     * Grows threads on demand, so every concurrent signDocument occupies one worker thread while
     * its request thread waits on the Future.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Synchronized because signDocument and stopSignature arrive on different request threads; an
     * entry exists only while its signDocument call is waiting.
     */
    private final Map<String, Future<?>> runningSignatures = Collections.synchronizedMap(new HashMap<>());

    public SignatureServiceEndpoint(PuppetryController controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "SignatureService";
    }

    @Override
    public String getAbstract() {
        return "Der Signaturdienst bietet Clientsystemen und Fachmodulen eine Schnittstelle zum Signieren von Dokumenten " +
                "und Prüfen von Dokumentensignaturen und zum Signieren von Binärstrings zum Zweck der externen Authentisierung.";
    }

    @Override
    public Version getVersion() {
        return new Version(7, 4, 0);
    }

    /**
     * Picks the verifier from the detected signature type, then uses ReportingSigner for qualified
     * signatures and DefaultSigner otherwise, so qualification is judged by the verifier and not
     * by any card.
     */
    @Override
    public VerifyDocumentResponse verifyDocument(VerifyDocument parameters) throws FaultMessage {
        CallContext ctx = new CallContext(VERIFY_DOCUMENT, parameters.getContext(), parameters);
        VerifyDocumentResponse response = null;
        try {
            entering(ctx);
            // With a null card handle the validator receives an empty handle and a false
            // card-handle flag.
            checkContext(parameters.getContext(), null, VERIFY_DOCUMENT);

            DocumentType documentType = parameters.getDocument();
            ExtendedSignatureObject signatureObject = parameters.getSignatureObject();

            SignatureType2 signatureType = SignatureType2.detectFromDocument(documentType, signatureObject);

            VerifyService verifyService = SignatureProcessor.createVerifier(getController(), signatureType);

            SignatureProcessor signer;

            if (verifyService.isQualified(documentType, signatureObject)) {
                signer = new ReportingSigner(getController());
            }else{
                signer = new DefaultSigner(getController());
            }
            response = signer.verifyDocument(parameters, verifyService);

            if (!getController().getOcspService().isOnline()) {
                // Apply warning when the OCSP service is offline.
                response.setStatus(ErrorStatusFactory.applyError(response.getStatus(), ConError.W1039_NO_OCSP_CHECK));
            }

            // Runs after the OCSP warning is applied so the normalized status includes that
            // warning.
            response.setStatus(ErrorStatusFactory.normalizeStatus(response.getStatus()));
            ctx.succeeded();

        } catch (RuntimeException | ConnectorException | SignatureException e) {
            ctx.failed(e);
            // ctx.failed records the error before the finally block calls exiting, which therefore
            // sees a null response when the failure happened before signing.
            throw ErrorStatusFactory.signatureServiceFault(this, e);
        } finally {
            exiting(ctx, response);
        }

        return response;
    }

    @Override
    public SignDocumentResponse signDocument(SignDocument parameters) throws FaultMessage {

        String jobNumber = parameters.getJobNumber();
        final CallContext ctx = new CallContext(SIGN_DOCUMENT, parameters.getContext(), parameters);
        // The CallContext is built on the request thread but begun inside the worker, so its
        // timing starts when the pool actually runs the job.
        Future<SignDocumentResponse> future = executor.submit(new Callable<SignDocumentResponse>() {

            @Override
            public SignDocumentResponse call() throws Exception {
                return performSignature(parameters, ctx);
            }
        });

        try {

            // The Future is registered only after submit, so a stopSignature that arrives before
            // this put finds no entry and gets E4243.
            runningSignatures.put(jobNumber, future);

            // Blocks until performSignature returns or throws; after stopSignature cancels the
            // Future, get throws CancellationException even if the worker is still unwinding.
            SignDocumentResponse response = future.get();

            return response;

        } catch (InterruptedException | CancellationException e) {
            // A cancelled or interrupted signature is answered with an empty response carrying no
            // sign responses rather than a fault.
            logger.warn("Abbruch der Signatur mit der Jobnummer {}", jobNumber);
            logger.debug("Exception", e);
            return new SignDocumentResponse();
        } catch (ExecutionException e) {
            logger.error("Fehler beim asynchronen Verarbeiten der Signatur", e);
            // ExecutionException wraps what performSignature threw; a FaultMessage is rethrown as
            // is so the client sees the original error status, and anything else is wrapped anew.
            if (e.getCause() instanceof FaultMessage) {
                throw (FaultMessage) e.getCause();
            } else {
                throw ErrorStatusFactory.signatureServiceFault(this, e);
            }
        } finally {
            // The two-argument remove deletes the entry only if it still maps to this Future, so a
            // later call that reused the job number and overwrote the entry keeps its own.
            runningSignatures.remove(jobNumber, future);
        }
    }

    /**
     * The order of checks below decides which error a client gets first, e.g. an unknown handle
     * reports E4047 before any PIN prompt, and an expired certificate is only reported after a
     * successful PIN check.
     */
    protected SignDocumentResponse performSignature(SignDocument parameters, CallContext ctx) throws FaultMessage {

        SignDocumentResponse response = new SignDocumentResponse();

        try {
            ctx.begin();
            this.entering(ctx);

            String cardHandle = parameters.getCardHandle();
            this.checkContext(parameters.getContext(), cardHandle, SIGN_DOCUMENT);

            Optional<PluggedCard> opCard = this.getController().getConnector().findCardByHandle(cardHandle);
            PluggedCard pluggedCard = opCard.orElseThrow(() -> new ConnectorException(E4047_CARD_HANDLE_INVALID));

            // Only SMC-B and HBA cards may sign; anything else fails with E4126.
            boolean smcb = pluggedCard.isSMCB();
            boolean hba = pluggedCard.isHBA();

            if (!smcb && !hba) {
                throw new ConnectorException(E4126_CARD_TYPE_NOT_ALLOWED_FOR_SIGNATURE);
            }

            if (hba && StringUtils.isEmpty(parameters.getContext().getUserId())) {
                // User id required for HBA
                throw new ConnectorException(E4003_NO_USERID_IN_CONTEXT);
            }

            // If a card reports both types, the SMC-B branch wins and SMC_BASIC is verified.
            PINRef pinRef = smcb ? PINRef.SMC_BASIC : PINRef.HBA_QES;
            if (!this.verifyPIN(pluggedCard, parameters.getContext(), pinRef)) {
                throw new ConnectorException(E4085_ACCESS_NOT_ALLOWED);
            }

            if (pluggedCard.getCard().getCertExpirationDate().before(new Date())) {
                throw new ConnectorException(E1021_CERTIFICATE_NOT_VALID_TIME);
            }

            if (pluggedCard.getCard() instanceof SMCB) {
                // Any missing link in the QesData chain yields null and no error; a configured
                // ConError fails the call here, before the job number is registered.
                ConError conError = Optional.ofNullable(((SMCB) pluggedCard.getCard()).getQesData())
                        .map(QesData::getSignDocument)
                        .map(de.prinotor.puppetry.domain.config.card.qes.SignDocument::getConError)
                        .orElse(null);
                if (conError != null) {
                    throw new ConnectorException(conError);
                }
            }

            // Registering after all checks means a rejected request does not use up its job
            // number; a number still in the queue fails here with E4252 before any signing.
            registerJobNumber(parameters.getJobNumber());

            for (SignRequest req : parameters.getSignRequest()) {
                // The policy is applied to each request object in place before it reaches the
                // signer; when fromIdentifier yields null the request is left unchanged.
                SignaturePolicy2 signaturePolicy = SignaturePolicy2.fromIdentifier(Optional.ofNullable(req.getOptionalInputs())
                        .map(SignRequest.OptionalInputs::getGenerateUnderSignaturePolicy)
                        .map(SignaturePolicyDetailsType::getSignaturePolicyIdentifier)
                        .orElse(null));
                if (signaturePolicy != null) {
                    signaturePolicy.applyTo(req);
                }
            }

            ConfirmationLevel confirmationLevel;
            if (parameters.getTvMode() != null) {
                // Maps tvMode by enum constant name; a value with no matching constant throws
                // IllegalArgumentException, which the RuntimeException clause turns into a fault.
                confirmationLevel = ConfirmationLevel.valueOf(parameters.getTvMode());
            } else {
                confirmationLevel = ConfirmationLevel.NONE;
            }

            SignatureProcessor signer;
            // HBAX is tested before SMC-B, so an HBA that is not HBAX passes the earlier type
            // check but is rejected here with E4126.
            if (pluggedCard.isHBAX()) {
                signer = new ReportingSigner(this.getController());
            } else if (pluggedCard.isSMCB()) {
                signer = new DefaultSigner(this.getController());
            } else {
                throw new ConnectorException(E4126_CARD_TYPE_NOT_ALLOWED_FOR_SIGNATURE);
            }

            List<SignResponse> result = signer.signDocuments(parameters.getContext(), pluggedCard, parameters.getSignRequest(), confirmationLevel);

            for (SignResponse resp : result) {
                // Every returned response gets an OK status, replacing whatever status the signer
                // set.
                resp.setStatus(ErrorStatusFactory.okStatus());
            }

            response.setSignResponse(result);
            ctx.succeeded();

        } catch (RuntimeException | ConnectorException | InterruptedException | ControllerException e) {
            ctx.failed(e);
            throw ErrorStatusFactory.signatureServiceFault(this, e);
        } finally {
            this.exiting(ctx, response);
        }

        return response;
    }

    @SneakyThrows
    synchronized void registerJobNumber(String jobNumber) {
        // Jobnumber must be unique for 999 subsequent jobs. Unique means unique in
        //    the actual queue. So non-unique jobnumbers may work again when they
        //    are "pushed outside" of the queue.
        if (this.usedJobNumbers.contains(jobNumber)) {
            throw new ConnectorException(E4252_JOBNUMBER_ALREADY_USED);
        }
        this.usedJobNumbers.add(jobNumber);
    }

    public GetJobNumberResponse getJobNumber(GetJobNumber parameters) throws FaultMessage {

        CallContext ctx = new CallContext(GET_JOB_NUMBER, parameters.getContext(), parameters);
        GetJobNumberResponse response = new GetJobNumberResponse();
        try {
            entering(ctx);
            checkContext(parameters.getContext(), null, GET_JOB_NUMBER);

            String jobNumber;
            // Format and increment happen under one lock so two concurrent callers never read the
            // same counter value.
            synchronized (jobNumberFormat) {
                // Example: counter 1234 gives 1234 % 1000 = 234 and "PUP-234"; counter 5 gives
                // "PUP-005".
                jobNumber = "PUP-" + jobNumberFormat.format(jobCounter % 1000);
                jobCounter++;
            }

            response.setJobNumber(jobNumber);

            ctx.succeeded();
        } catch (RuntimeException | ConnectorException e) {
            ctx.failed(e);
            throw ErrorStatusFactory.signatureServiceFault(this, e);
        } finally {
            exiting(ctx, response);
        }

        return response;
    }

    public StopSignatureResponse stopSignature(StopSignature parameters) throws FaultMessage {

        CallContext ctx = new CallContext(STOP_SIGNATURE, parameters.getContext(), parameters);
        StopSignatureResponse response = new StopSignatureResponse();
        try {
            entering(ctx);
            checkContext(parameters.getContext(), null, STOP_SIGNATURE);

            String jobNumber = parameters.getJobNumber();

            // No entry means the job number is unknown, already finished, or not yet registered by
            // signDocument, and all of these fail with E4243.
            Future<?> future = runningSignatures.get(jobNumber);
            if (future == null) {
                throw new ConnectorException(E4243);
            }

            // cancel(true) interrupts the worker thread and makes the waiting signDocument return
            // its empty response; the status below is OK whatever cancel returns.
            future.cancel(true);

            response.setStatus(ErrorStatusFactory.okStatus());
            ctx.succeeded();
        } catch (RuntimeException | ConnectorException e) {
            ctx.failed(e);
            throw ErrorStatusFactory.signatureServiceFault(this, e);
        } finally {
            exiting(ctx, response);
        }

        return response;
    }

    /**
     * Validates mandant, client system, workplace, optional user id and optional card handle for
     * the given method; the boolean tells the validator whether a card handle was supplied. A null
     * context throws NullPointerException, which callers turn into a fault through their
     * RuntimeException clause.
     */
    protected void checkContext(ContextType context, String cardHandle, ConMethod method) {
        ContextValidator validator = new ContextValidator(this.getController());
        validator.validateContext(context.getMandantId(),
                context.getClientSystemId(),
                context.getWorkplaceId(),
                Optional.ofNullable(context.getUserId()),
                Optional.empty(),
                Optional.ofNullable(cardHandle),
                Optional.of(cardHandle != null),
                Optional.empty(),
                method);
    }
}
