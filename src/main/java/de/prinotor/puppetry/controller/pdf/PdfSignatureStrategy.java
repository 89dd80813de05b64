/*
 * Handles PDF sign requests as a SignService. sign accepts only the STANDARD update mode and hands
 * the request document's raw bytes, with the supplied key and chain, to a new PdfSigner. The whole
 * signed PDF that comes back is wrapped as a Base64Signature tagged with the PDF signature type
 * URI. The response carries only that signature object and the echoed request ID.
 */
package de.prinotor.puppetry.controller.pdf;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.verification.SignatureType2;
import de.prinotor.puppetry.controller.verification.UpdateMode;
import de.prinotor.puppetry.controller.report.SignService;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfSignatureStrategy implements SignService {

    private final static Logger logger = LoggerFactory.getLogger(PdfSignatureStrategy.class);

    /**
     * Held for getRequest; sign works on the request passed to it as an argument, not on this
     * field.
     */
    private final de.dranovia.ws.conn.signatureservice.v7.SignRequest request;
    private final PuppetryController context;

    public PdfSignatureStrategy(PuppetryController context, SignRequest request) {
        this.context = context;
        this.request = request;
    }

    protected PuppetryController getContext() {
        return context;
    }

    @Override
    public SignatureType2 getMode() {
        return SignatureType2.PDF;
    }

    @Override
    public SignRequest getRequest() {
        return request;
    }

    @Override
    @SneakyThrows
    public SignResponse sign(PluggedCard card,
                             X509Certificate[] chain,
                             SignRequest request,
                             PrivateKey key,
                             boolean isQes)
    {
        // The update mode is derived from the request. Any mode other than STANDARD ends the call
        // with E4111 before the document is read, so nothing is signed.
        final UpdateMode updateMode = UpdateMode.fromRequest(request);
        if (updateMode != UpdateMode.STANDARD) {
            throw new ConnectorException(
                ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT,
                updateMode + " wird in PDF-Signaturen nicht unterstützt");
        }

        final SignResponse response = new SignResponse();
        // The full PDF bytes come from the document's Base64Data. A request without a document
        // makes this line throw NullPointerException.
        byte[] bdata = request.getDocument().getBase64Data().getValue();

        final PdfSigner signer = new PdfSigner(key, chain);
        final byte[] signedDocument = signer.sign(bdata);

        // The signature value is the entire signed PDF, not a detached signature, because
        // PdfSigner embeds the signature inside the document.
        Base64Signature base64Signature = new Base64Signature(signedDocument, SignatureType2.PDF.getUri());

        final ExtendedSignatureObject os = new ExtendedSignatureObject();
        os.setBase64Signature(base64Signature);
        response.setSignatureObject(os);
        // The request ID is echoed so the caller can match this response to its request.
        response.setRequestID(request.getRequestID());
        return response;
    }

}
