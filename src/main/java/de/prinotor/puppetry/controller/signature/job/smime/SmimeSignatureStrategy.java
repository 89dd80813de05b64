/*
 * Signs an email for S/MIME sign requests. sign rejects QES and passes the request document's
 * bytes, with the key and chain, to SmimeSigner. The signed message goes into a new DocumentType
 * that copies the request document's MIME type, ID, reference data, schema refs and short text.
 * That document is returned as DocumentWithSignature in the optional outputs. The signature object
 * carries no signature bytes and only points at that document through a SignaturePtr.
 */
package de.prinotor.puppetry.controller.signature.job.smime;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.verification.SignatureType2;
import de.prinotor.puppetry.controller.report.SignService;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;
import oasis.names.tc.dss._1_0.core.schema.SignaturePtr;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeSignatureStrategy implements SignService {

    private final static Logger logger = LoggerFactory.getLogger(SmimeSignatureStrategy.class);

    /**
     * Held for getRequest; sign reads the request passed to it as an argument instead.
     */
    private final SignRequest request;
    private final PuppetryController context;

    public SmimeSignatureStrategy(PuppetryController context,
                                  SignRequest request) {
        this.context = context;
        this.request = request;
    }

    protected PuppetryController getContext() {
        return context;
    }

    @Override
    public SignatureType2 getMode() {
        return SignatureType2.S_MIME;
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
        // QES is refused up front with E4111, before the document is read or any signing starts.
        if (isQes) {
            throw new ConnectorException(
                    ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT, "QES-Signaturen für SMIME nicht zulässig");
        }

        final de.dranovia.ws.conn.signatureservice.v7.SignResponse response = new SignResponse();
        DocumentType requestDocument = request.getDocument();
        // The bytes are a whole EML message, which SmimeSigner parses and rewrites with a
        // multipart/signed body.
        byte[] bdata = requestDocument.getBase64Data().getValue();

        final SmimeSigner signer = new SmimeSigner(key, chain);
        final byte[] signedDocument = signer.sign(bdata);

        // Updating SignResponse
        DocumentType responseDocument = new DocumentType();

        // The signed message is labelled with the MIME type the request document declared.
        final Base64Data base64Data = new Base64Data(signedDocument, requestDocument.getBase64Data().getMimeType());

        responseDocument.withBase64Data(base64Data);
        // A missing ID is replaced by "ID-" plus a non-negative random int, for example
        // "ID-48213". An ID the request supplied is kept unchanged.
        responseDocument.setID(Optional.ofNullable(requestDocument.getID()).orElseGet(() -> "ID-" + RandomUtils.nextInt()));
        responseDocument.setRefType(requestDocument.getRefType());
        responseDocument.setRefURI(requestDocument.getRefURI());
        // An empty schema ref list is stored as null, so the field stays unset instead of holding
        // an empty list.
        responseDocument.setSchemaRefs(requestDocument.getSchemaRefs().isEmpty() ? null : requestDocument.getSchemaRefs());
        responseDocument.setShortText(requestDocument.getShortText());

        final de.dranovia.ws.conn.signatureservice.v7.SignResponse.OptionalOutputs optionalOutputs = new de.dranovia.ws.conn.signatureservice.v7.SignResponse.OptionalOutputs();
        optionalOutputs.setDocumentWithSignature(responseDocument);
        response.setOptionalOutputs(optionalOutputs);

        final ExtendedSignatureObject signatureObject = new ExtendedSignatureObject();
        final SignaturePtr signaturePtr = new SignaturePtr();
        // The pointer references this same responseDocument object, so the ID set above identifies
        // where the signed message lives.
        signaturePtr.setWhichDocument(responseDocument);
        signatureObject.setSignaturePtr(signaturePtr);

        response.setSignatureObject(signatureObject);
        // The request ID is echoed so the caller can match the response.
        response.setRequestID(request.getRequestID());
        return response;
    }

}
