/*
 * Names the five signature types, each with a display label and an identifying URI, and works out
 * which type applies to a sign request or to a document being verified. Explicit URIs are matched
 * through fromUri. When none is given, the type is inferred from how the document is carried and
 * from its MIME type, with CMS as the fallback for binary data.
 */
package de.prinotor.puppetry.controller.verification;

import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;

public enum SignatureType2 {

    XML("XML", "urn:ietf:rfc:3275"),
    CMS("CMS", "urn:ietf:rfc:5652"),
    PKCS1("PKCS#1", "urn:ietf:rfc:3447"),
    S_MIME("S/MIME", "urn:ietf:rfc:5751"),
    PDF("PDF", "http://uri.etsi.org/02778/3");

    private String label;
    private String uri;

    SignatureType2(String label, String uri) {
        this.label = label;
        this.uri = uri;
    }

    public String getLabel() {
        return label;
    }

    public String getUri() {
        return uri;
    }

    @SneakyThrows
    public static SignatureType2 fromUri(String uri) throws ConnectorException {
        for (SignatureType2 v : SignatureType2.values()) {
            if (v.getUri().equals(uri)) {
                return v;
            }
        }

        throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT);
    }

    public static SignatureType2 detectFromDocument(DocumentType document, ExtendedSignatureObject eso) throws ConnectorException {
        SignatureType2 result;

        // A signature object decides first: its Base64Signature type must be a known URI, and a
        // signature object without one is taken as XML.
        if (eso != null) {
            if (eso.getBase64Signature() != null) {
                result = SignatureType2.fromUri(eso.getBase64Signature().getType());
            } else {
                result = SignatureType2.XML;
            }
        } else if (document.getBase64Data() != null) {
            if ("application/pdf-a".equals(document.getBase64Data().getMimeType())) {
                result = SignatureType2.PDF;
            } else if ("application/pkcs7-mime".equals(document.getBase64Data().getMimeType())) {
                result = SignatureType2.S_MIME;
            } else if (document.getBase64Data().getMimeType() != null && !document.getBase64Data().getMimeType().isEmpty()) {
                try {
                    result = SignatureType2.fromUri(document.getBase64Data().getMimeType());
                } catch (ConnectorException e) {
                    result = SignatureType2.CMS;
                }
            } else {
                result = SignatureType2.CMS;
            }
        } else {
            result = SignatureType2.XML;
        }

        return result;
    }

    @SneakyThrows
    public static SignatureType2 detectFromRequest(SignRequest signRequest) {
        SignatureType2 result = null;

        // check optional inputs for explicit mention of signature type
        final SignRequest.OptionalInputs optInputs = signRequest.getOptionalInputs();
        // An explicit type wins but must be a known URI, else E4111. It is then checked against
        // the document form below.
        if (optInputs != null && optInputs.getSignatureType() != null) {
            result = SignatureType2.fromUri(optInputs.getSignatureType());
        }

        // The document must be non-null, and when it has no Base64XML it must carry Base64Data,
        // because its MIME type is read next.
        final DocumentType document = signRequest.getDocument();

        // XML documents are passed as Base64XML instead of Base64Data
        if (document.getBase64XML() != null) {

            if (result == null) {
                result = XML;
            }

            if (result != XML) {
                throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT);
            }

        } else if ("application/pdf-a".equals(document.getBase64Data().getMimeType())) {

            if (result == null) {
                result = PDF;
            }
            if (result != SignatureType2.PDF) {
                throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT);
            }
        }

        // Non-PDF binary data without an explicit type defaults to CMS. An explicit type such as
        // PKCS1 or S_MIME is kept unchecked for such data.
        if (result == null) {
            result = SignatureType2.CMS;
        }

        return result;
    }
}
