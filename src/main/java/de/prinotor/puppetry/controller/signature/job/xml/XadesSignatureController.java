/*
 * Turns an XML sign request into a response by choosing signature packaging and placement, handing
 * the cryptographic work to XadesSigner, and wrapping the result. sign first loads an OCSP
 * response from the configuration directory if the request asks for revocation info, resolves an
 * XmlSignatureParameter, and rejects the COUNTER_INCLUDED update mode. resolveParameters picks
 * ENVELOPING when IncludeObjects is present, or placement-based ENVELOPED or DETACHED when
 * SignaturePlacement is present. For ENVELOPING the signature bytes go into the response's
 * signature object and the returned document stays empty; otherwise the signed document is
 * returned with a SignaturePtr that addresses the Signature element by XPath. The request given to
 * the constructor is read by resolveParameters and usesNfdmPolicy alongside the request passed to
 * sign.
 */
package de.prinotor.puppetry.controller.signature.job.xml;

import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.verification.SignatureType2;
import de.prinotor.puppetry.controller.verification.UpdateMode;
import de.prinotor.puppetry.controller.report.SignService;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;

import eu.europa.esig.dss.enumerations.SignaturePackaging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;
import oasis.names.tc.dss._1_0.core.schema.SignaturePlacement;
import oasis.names.tc.dss._1_0.core.schema.SignaturePtr;
import oasis.names.tc.dss_x._1_0.profiles.signaturepolicy.schema_.SignaturePolicyDetailsType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2000._09.xmldsig_.SignatureType;

/**
 * Steuerung von XML-Dokument-Signaturen.
 *
 * Dokument wird vom Client in base64-codiertem Format gesendet.
 */
public class XadesSignatureController implements SignService {
    /**
     * Error texts for the mutually exclusive request options checked in resolveParameters and
     * createPlacementParameters; each is raised as E4023.
     */
    private static final String xPathConflictMessage = "XPathFirstChildOf und XPathAfter sollten nicht gleichzeitig gesetzt sein";
    private static final String placementConflictMessage = "SignaturePlacement und IncludeObjects sollten nicht gleichzeitig gesetzt sein";
    private static final String placementMissingMessage = "SignaturePlacement oder IncludeObjects sollten gesetzt sein";
    /**
     * Looked up in the configuration directory by loadOcspResponse; its text is inserted as is
     * into the signature's EncapsulatedOCSPValue element.
     */
    private static final String ocspFileName = "OCSP-Response_base64.txt";
    private static final Logger logger = LoggerFactory.getLogger(XadesSignatureController.class);

    /**
     * Held since construction; getRequest returns it, and the placement and policy checks read its
     * optional inputs.
     */
    private final SignRequest signRequest;
    private final PuppetryController context;

    public XadesSignatureController(PuppetryController context, SignRequest signRequest) {
        this.context = context;
        this.signRequest = signRequest;
    }

    /**
     * Liest die base64-codierte OCSP-Antwort aus dem Konfigurationsverzeichnis.
     */
    private static Optional<String> loadOcspResponse() {
        File ocspFile = new File(ConfigurationManager.getInstance().getConfigDir(), ocspFileName);

        // A missing file is not an error: signing continues without revocation data and only a
        // warning is logged.
        if (!ocspFile.exists()) {
            logger.warn("Die OCSP-Datei '{}' ist nicht vorhanden", ocspFile);
            return Optional.empty();
        }

        try {
            // The whole file is read with the platform default charset; a read failure is logged
            // and also yields an empty result.
            return Optional.ofNullable(FileUtils.readFileToString(ocspFile, Charset.defaultCharset()));
        } catch (IOException e) {
            logger.warn("Die OCSP-Datei '{}' konnte nicht gelesen werden", ocspFile);
            logger.warn("Exception", e);
        }

        return Optional.empty();
    }

    protected PuppetryController getContext() {
        return context;
    }

    @Override
    public SignatureType2 getMode() {
        return SignatureType2.XML;
    }

    @Override
    public SignRequest getRequest() {
        return signRequest;
    }

    /**
     * hier nutzen wir die DSS.
     */
    @Override
    @SneakyThrows
    public SignResponse sign(PluggedCard card,
                             X509Certificate[] certs,
                             SignRequest pSignRequest,
                             PrivateKey key,
                             boolean qualifiedSignature) {
        SignResponse signResponse = new SignResponse();

        DocumentType document = pSignRequest.getDocument();
        byte[] docBytes = document.getBase64XML();

        Optional<String> ocspResponse = Optional.empty();
        // Revocation data is attached only when the request asks for it; otherwise ocspResponse
        // stays empty and XadesSigner adds nothing.
        if (pSignRequest.isIncludeRevocationInfo()) {
            ocspResponse = loadOcspResponse();
        }

        UpdateMode updateMode = UpdateMode.fromRequest(pSignRequest);

        // This runs before the update-mode check, so placement and policy errors are reported
        // ahead of the COUNTER_INCLUDED rejection.
        XmlSignatureParameter xmlSignatureParameter = resolveParameters(pSignRequest, qualifiedSignature);

        if (updateMode == UpdateMode.COUNTER_INCLUDED) {
            String msg = updateMode + " wird in XML-Signaturen nicht unterstützt";
            throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT, msg);
        }
        // XadesSigner rejects a null key or certificate array with a NullPointerException.
        XadesSigner xadesSigner = new XadesSigner(key, certs);
        byte[] signBytes = xadesSigner.sign(docBytes, xmlSignatureParameter, ocspResponse);

        DocumentType docType = new DocumentType();
        docType.setID(document.getID());
        docType.setRefType(document.getRefType());
        docType.setRefURI(document.getRefURI());
        // An empty schema-reference list is replaced by null rather than copied as an empty list.
        docType.setSchemaRefs(document.getSchemaRefs().isEmpty() ? null : document.getSchemaRefs());
        docType.setShortText(document.getShortText());
        // This starts empty. For ENVELOPING it stays empty because the signature is returned
        // separately. Otherwise the signed document replaces it below.
        docType.withBase64XML(new byte[0]);

        SignResponse.OptionalOutputs optOutputs = new SignResponse.OptionalOutputs();
        optOutputs.setDocumentWithSignature(docType);
        signResponse.setOptionalOutputs(optOutputs);

        if (xmlSignatureParameter.getPackaging() == SignaturePackaging.ENVELOPING) {

            ExtendedSignatureObject eso = new ExtendedSignatureObject();
            try {
                // Parsing the signature bytes as an XML-DSig SignatureType makes any output that
                // JAXB cannot read fail here as an E4001 internal error.
                JAXBContext context = JAXBContext.newInstance(SignatureType.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                unmarshaller.unmarshal(new StreamSource(new ByteArrayInputStream(signBytes)), SignatureType.class);
            } catch (JAXBException e) {
                throw new ConnectorException(ConError.E4001_INTERNAL, e);
            }

            // The raw signature bytes are paired with the URI of the XML signature type.
            Base64Signature base64Sig = new Base64Signature(signBytes, SignatureType2.XML.getUri());

            eso.setBase64Signature(base64Sig);
            signResponse.setSignatureObject(eso);
        } else {
            // For ENVELOPED and DETACHED, the full signed output replaces the empty placeholder
            // document.
            docType.withBase64XML(signBytes);

            ExtendedSignatureObject extendedSignatureObject = new ExtendedSignatureObject();
            SignaturePtr signaturePtr = new SignaturePtr();
            // The pointer refers to the document object from the request, not to the copy returned
            // in the optional outputs.
            signaturePtr.setWhichDocument(document);

            String signatureLocation = xmlSignatureParameter.getXPathLocation() +
                    "/*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='Signature']";
            signaturePtr.setXPath(signatureLocation);
            extendedSignatureObject.setSignaturePtr(signaturePtr);
            signResponse.setSignatureObject(extendedSignatureObject);
        }

        // The response echoes the request ID so the caller can match it.
        signResponse.setRequestID(pSignRequest.getRequestID());

        return signResponse;
    }

    /**
     * Ermittlung der Signatur-Platzierung.
     */
    @SneakyThrows
    private XmlSignatureParameter resolveParameters(SignRequest pSignRequest, boolean qualifiedSignature) {
        // A missing OptionalInputs leaves both options null, which ends in the
        // placementMissingMessage error below.
        SignaturePlacement signaturePlacement = signRequest.getOptionalInputs() != null
                ? signRequest.getOptionalInputs().getSignaturePlacement()
                : null;
        SignRequest.OptionalInputs.IncludeObjects includeObjects = signRequest.getOptionalInputs() != null
                ? signRequest.getOptionalInputs().getIncludeObjects()
                : null;
        String referenceUri = null;

        // A qualified signature is accepted only when the signature policy checked by
        // usesNfdmPolicy is requested.
        if (qualifiedSignature && !usesNfdmPolicy()) {
            String msg = "Die Signaturrichtlinie ist sind nicht zulässig";
            throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT, msg);
        }

        // A non-empty RefURI asks for a subtree signature; it is allowed only under that policy
        // and then becomes the reference URI that XadesSigner uses.
        if (StringUtils.isNotEmpty(pSignRequest.getDocument().getRefURI())) {
            if (!usesNfdmPolicy()) {
                String msg = "XML-Teilbaumsignaturen sind nicht zulässig";
                throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT, msg);
            }
            referenceUri = pSignRequest.getDocument().getRefURI();
        }

        // Exactly one of SignaturePlacement and IncludeObjects must be set: both gives
        // placementConflictMessage and neither gives placementMissingMessage.
        if ((signaturePlacement != null) && (includeObjects != null)) {
            throw new ConnectorException(ConError.E4023_ERROR_ON_SIGN, placementConflictMessage);
        }
        XmlSignatureParameter par;
        if (signaturePlacement != null) {
            par = createPlacementParameters(signaturePlacement, referenceUri);
        } else if (includeObjects != null) {
            par = createEnvelopingParameters(includeObjects, referenceUri);
        } else {
            throw new ConnectorException(ConError.E4023_ERROR_ON_SIGN, placementMissingMessage);
        }

        // For non-qualified signatures DETACHED is rejected; for example,
        // CreateEnvelopedSignature=false without the policy yields DETACHED and fails here with
        // E4111.
        if (!qualifiedSignature) {
            if ((par.getPackaging() != SignaturePackaging.ENVELOPED) && (par.getPackaging() != SignaturePackaging.ENVELOPING)) {
                String msg = "Die Signaturschnittstelle im nonQES bietet nur ENVELOPED- oder ENVELOPING-Signaturen an";
                throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT, msg);
            }
        }

        return par;
    }

    @SneakyThrows
    private XmlSignatureParameter createPlacementParameters(SignaturePlacement signaturePlacement, String refUri) {
        String xPath = null;
        String xPathFirstChild = signaturePlacement.getXPathFirstChildOf();
        String xPathAfter = signaturePlacement.getXPathAfter();
        boolean addTransformation = false;

        // XPathFirstChildOf and XPathAfter are exclusive; whichever one is set becomes the
        // location, and if neither is set the location is null.
        if ((xPathFirstChild != null) && (xPathAfter != null)) {
            throw new ConnectorException(ConError.E4023_ERROR_ON_SIGN, xPathConflictMessage);
        }

        xPath = xPathFirstChild != null ? xPathFirstChild : xPathAfter;

        SignaturePackaging packaging;
        // Enveloped placement also turns on the enveloped transform step in XadesSigner.
        if (signaturePlacement.getCreateEnvelopedSignature()) {
            packaging = SignaturePackaging.ENVELOPED;
            addTransformation = true;
        } else {
            packaging = SignaturePackaging.DETACHED;
        }

        // Under the usesNfdmPolicy policy, packaging is forced to ENVELOPED and the location to
        // elements whose local name is SignatureArzt, while addTransformation keeps the value
        // chosen above.
        if (usesNfdmPolicy()) {
            packaging = SignaturePackaging.ENVELOPED;
            xPath = "//*[local-name()=\"SignatureArzt\"]";
        }

        return new XmlSignatureParameter(packaging, xPath, refUri, addTransformation);
    }

    /**
     * True only when the constructor's request names a signature policy whose identifier equals
     * this URN exactly; any missing link in the OptionalInputs chain maps to null and yields
     * false.
     */
    private boolean usesNfdmPolicy() {
        return "urn:dranovia:fa:sak:nfdm:r1:v1"
                .equals(Optional.ofNullable(signRequest.getOptionalInputs())
                        .map(SignRequest.OptionalInputs::getGenerateUnderSignaturePolicy)
                        .map(SignaturePolicyDetailsType::getSignaturePolicyIdentifier)
                        .orElse(null));
    }

    /**
     * The IncludeObjects content is not read; its presence alone selects ENVELOPING with no XPath
     * location and no enveloped transform.
     */
    private static XmlSignatureParameter createEnvelopingParameters(
            SignRequest.OptionalInputs.IncludeObjects includeObjects,
            String refUri) {

        return new XmlSignatureParameter(SignaturePackaging.ENVELOPING, null, refUri, false);
    }

}
