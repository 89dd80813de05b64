/*
 * Produces XAdES Baseline-B signature bytes with the DSS library from a document and an
 * XmlSignatureParameter. sign wraps the held key and certificate chain in an in-memory PKCS#12
 * token and builds the signing parameters. For enveloped or reference-URI cases it adds one
 * explicit reference using SHA-256 and exclusive canonicalisation. It then runs the DSS sequence
 * getDataToSign, token.sign and signDocument. If an OCSP response is supplied, the serialized
 * result is parsed again, the base64 text is inserted as unsigned properties under every
 * QualifyingProperties element, and the document is written out again.
 */
package de.prinotor.puppetry.controller.signature.job.xml;

import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.connection.ConError;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.xml.utils.DomUtils;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.reference.CanonicalizationTransform;
import eu.europa.esig.dss.xades.reference.DSSReference;
import eu.europa.esig.dss.xades.reference.DSSTransform;
import eu.europa.esig.dss.xades.reference.EnvelopedSignatureTransform;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Technische XAdES-Signatur.
 */
public class XadesSigner {
    private static final Logger logger = LoggerFactory.getLogger(XadesSigner.class);

    private final PrivateKey privateKey;
    private final X509Certificate[] certificates;

    public XadesSigner(PrivateKey privateKey, X509Certificate[] certificates) {
        this.privateKey = Objects.requireNonNull(privateKey);
        this.certificates = Objects.requireNonNull(certificates);
    }

    /**
     * Searches all descendants of baseElement, not only direct children, for the tag's local part
     * (the text after the first colon) in the namespace and reuses the first match; otherwise it
     * appends a new prefixed element as the last child. Example: "xades:OCSPValues" searches for
     * the local name OCSPValues.
     */
    private static Element findOrCreateElement(Document doc, Element baseElement, String ns, String tag) {
        NodeList existingChildren = baseElement.getElementsByTagNameNS(ns, tag.substring(tag.indexOf(':') + 1));

        Element result;
        if (existingChildren.getLength() > 0) {
            result = (Element) existingChildren.item(0);
        } else {
            result = doc.createElementNS(ns, tag);
            baseElement.appendChild(result);
        }

        return result;
    }

    /**
     * Walks or builds the chain UnsignedProperties, UnsignedSignatureProperties, RevocationValues,
     * OCSPValues, EncapsulatedOCSPValue in the XAdES 1.3.2 namespace, so a second call overwrites
     * the text instead of adding a second value.
     */
    protected static void setOcspValue(String ocspValue, Element baseElement) {
        Document doc = baseElement.getOwnerDocument();

        String xmlns = "http://uri.etsi.org/01903/v1.3.2#";
        String namespace = "xades:";
        String tagPrefix = namespace;
        Element qualifyingProperties = baseElement;

        Element result = findOrCreateElement(doc, qualifyingProperties, xmlns, tagPrefix + "UnsignedProperties");
        result = findOrCreateElement(doc, result, xmlns, tagPrefix + "UnsignedSignatureProperties");
        result = findOrCreateElement(doc, result, xmlns, tagPrefix + "RevocationValues");
        result = findOrCreateElement(doc, result, xmlns, tagPrefix + "OCSPValues");
        result = findOrCreateElement(doc, result, xmlns, tagPrefix + "EncapsulatedOCSPValue");

        result.setTextContent(ocspValue);
    }

    protected static byte[] addOcspToSignature(String ocspValue, byte[] signature) throws TransformerException {
        try {
            Document doc = DomUtils.buildDOM(signature);

            // Matches by local name only, so QualifyingProperties elements with any prefix or
            // namespace receive the OCSP value.
            String xPath = "//*[local-name()=\"QualifyingProperties\"]";
            NodeList qualifyingProperties = DomUtils.getNodeList(doc.getDocumentElement(), xPath);

            for (int i = 0; i < qualifyingProperties.getLength(); i++) {
                setOcspValue(ocspValue, (Element) qualifyingProperties.item(i));
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Source source = new DOMSource(doc);
            Result result = new StreamResult(bos);

            Transformer transformer = DomUtils.getSecureTransformer();
            // The bytes written out again always use ISO-8859-15, whatever encoding the DSS output
            // had.
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-15");
            transformer.transform(source, result);

            signature = bos.toByteArray();
        } catch (Exception e) {
            throw e;
        }

        return signature;
    }

    /**
     * Hier wird die tatsächliche XAdES-Signatur erstellt.
     */
    @SneakyThrows
    public byte[] sign(byte[] docBytes, XmlSignatureParameter signatureParameter, Optional<String> ocspResponse) {

        SignaturePackaging signaturePackaging = signatureParameter.getPackaging();
        InMemoryDocument toBeSigned = new InMemoryDocument(docBytes);
        // The token is closed when signing ends; get(0) takes the first key entry of the keystore
        // built from this instance's key and certificates.
        try (SignatureTokenConnection token = openTokenConnection()) {
            DSSPrivateKeyEntry privateKeyEntry = token.getKeys().get(0);

            XAdESSignatureParameters params = new XAdESSignatureParameters();
            params.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
            params.setEn319132(false);
            params.setSignaturePackaging(signaturePackaging);
            params.setXPathLocationString(signatureParameter.getXPathLocation());
            DigestAlgorithm digAlgo = DigestAlgorithm.SHA256;
            params.setDigestAlgorithm(digAlgo);
            params.setSigningCertificate(privateKeyEntry.getCertificate());
            params.setCertificateChain(privateKeyEntry.getCertificateChain());

            DSSReference dssRef = null;

            dssRef = new DSSReference();

            // There are three cases. Enveloped without a RefURI signs the whole document (URI "")
            // under a random id r-<uuid>. A RefURI such as "#data" gives id r-data and URI #data.
            // Otherwise the reference keeps no id or URI and is not passed to DSS below.
            if (signatureParameter.isCreateEnvelopedStep() && StringUtils.isEmpty(signatureParameter.getRefUri())) {
                /// Nutzung der enveloped-Signatur
                dssRef.setId("r-" + UUID.randomUUID().toString()); // random-ID erzeugen
                dssRef.setUri("");
            } else if (StringUtils.isNotEmpty(signatureParameter.getRefUri())) {
                dssRef.setId("r-" + StringUtils.removeStart(signatureParameter.getRefUri(), "#"));
                dssRef.setUri(signatureParameter.getRefUri());
            }
            dssRef.setDigestMethodAlgorithm(digAlgo);
            dssRef.setContents(toBeSigned);

            List<DSSTransform> transformList = new ArrayList<>();
            // The enveloped transform comes before canonicalisation so that the signature element
            // is excluded from the digest of its own document.
            if (signatureParameter.isCreateEnvelopedStep()) {
                transformList.add(new EnvelopedSignatureTransform());
            }
            transformList.add(new CanonicalizationTransform(CanonicalizationMethod.EXCLUSIVE));
            dssRef.setTransforms(transformList);

            List<DSSReference> dssReferences = Arrays.asList(dssRef);

            // Nur bei enveloped Signatur oder wenn Wert für RefUri und nicht leer
            if (signatureParameter.isCreateEnvelopedStep() || StringUtils.isNotEmpty(signatureParameter.getRefUri())) {
                params.setReferences(dssReferences);
            }

            CommonCertificateVerifier verified = new CommonCertificateVerifier();
            XAdESService xadesService = new XAdESService(verified);

            // The same params object serves getDataToSign and signDocument, so the signed digest
            // and the assembled signature describe the same references and signing time.
            ToBeSigned dataToSign = xadesService.getDataToSign(toBeSigned, params);
            SignatureValue signatureValue = token.sign(dataToSign, params.getDigestAlgorithm(), privateKeyEntry);

            DSSDocument signedDocument = xadesService.signDocument(toBeSigned, params, signatureValue);

            byte[] bufferSigned;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            signedDocument.writeTo(baos);
            bufferSigned = baos.toByteArray();

            // The OCSP value is added after signing, so it lies outside the signed data.
            if (ocspResponse.isPresent()) {
                bufferSigned = XadesSigner.addOcspToSignature(ocspResponse.get(), bufferSigned);
            }

            return bufferSigned;

        } catch (TransformerException | IOException | KeyStoreException e) {
            throw new ConnectorException(ConError.E4001_INTERNAL, "Fehler beim Signieren", e);
        }
    }

    /**
     * Each call builds a fresh PKCS#12 keystore in memory from the held key and chain, opened with
     * the shared store password.
     */
    private SignatureTokenConnection openTokenConnection() throws KeyStoreException, IOException {
        byte[] pkcs12 = KeyStoreUtils.createPkcs12(certificates, privateKey);
        ByteArrayInputStream bais = new ByteArrayInputStream(pkcs12);
        KeyStore.PasswordProtection pd = new KeyStore.PasswordProtection(AuthenticationData.STORE_PASS);
        return new Pkcs12SignatureToken(bais, pd);
    }
}
