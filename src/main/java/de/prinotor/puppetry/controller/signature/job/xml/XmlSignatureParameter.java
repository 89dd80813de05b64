/*
 * Immutable carrier for the choices resolveParameters makes and XadesSigner reads: packaging, the
 * XPath location of the signature, the reference URI, and whether to add the enveloped transform.
 * Location and URI may be null; ENVELOPING, for example, never sets a location.
 */
package de.prinotor.puppetry.controller.signature.job.xml;

import eu.europa.esig.dss.enumerations.SignaturePackaging;

/**
 * Parameter für XML-Signierung.
 */
public class XmlSignatureParameter {
    private final SignaturePackaging packaging;
    /**
     * Independent of packaging: the policy override can yield ENVELOPED packaging while this stays
     * false.
     */
    private final boolean createEnvelopedStep;
    private final String xPathLocation;
    private final String refUri;

    public XmlSignatureParameter(
            SignaturePackaging packaging,
            String xPathLocation,
            String refUri,
            boolean createEnvelopedStep) {
        this.packaging = packaging;
        this.xPathLocation = xPathLocation;
        this.refUri = refUri;
        this.createEnvelopedStep = createEnvelopedStep;
    }

    public SignaturePackaging getPackaging() {
        return packaging;
    }

    public String getXPathLocation() {
        return xPathLocation;
    }

    public String getRefUri() {
        return refUri;
    }

    public boolean isCreateEnvelopedStep() {
        return createEnvelopedStep;
    }

    @Override
    public String toString() {
        return String.format(
                "XMLSignatureParameter [signaturePackaging=%s, createEnvelopedTransformationStep=%s, xPathLocationString=%s, refURI=%s]",
                packaging, createEnvelopedStep, xPathLocation, refUri);
    }
}
