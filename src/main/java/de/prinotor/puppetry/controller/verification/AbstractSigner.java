/*
 * Base class for signature processors that keeps the controller they were built with and loads a
 * card's certificate chain for them.
 */
package de.prinotor.puppetry.controller.verification;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.puppetry.controller.CardCertificateService;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSigner implements SignatureProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSigner.class);

    private final PuppetryController service;

    public AbstractSigner(PuppetryController service) {
        this.service = service;
    }

    protected PuppetryController getService() {
        return this.service;
    }

    /**
     * Reads the card's certificate for the given reference type by card handle, parses its bytes
     * into an X509Certificate and lets the card certificate service build the chain from that end
     * certificate. Failures declared as ConnectorException propagate to the caller.
     */
    protected X509Certificate[] getCertificateChain(PluggedCard card, CertRefEnum crefType) throws ConnectorException {

        final CardCertificateService ccs = this.getService().getCardCertificateService();

        final X509Certificate usrCert = CertificateWrapper.fromBytes(ccs.readCertificate(card.getCardHandle(), crefType).getX509Certificate()).getCertificate();
        return ccs.buildCertificateChain(usrCert);
    }
}
