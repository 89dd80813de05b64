/*
 * Reads the certificate's extensions and reports a VALID conclusion under a fixed id, logging the
 * outcome at debug level.
 */
package de.prinotor.puppetry.controller.verification.conclusion.check;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.verification.VerificationResult2;
import de.prinotor.puppetry.controller.verification.ResultMinor;
import de.prinotor.puppetry.controller.verification.conclusion.Conclusion;
import de.prinotor.puppetry.controller.verification.conclusion.SimpleConclusion;

import org.bouncycastle.cert.X509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateExtensionsCheck implements Check {
	private static final Logger LOG = LoggerFactory.getLogger(CertificateExtensionsCheck.class);
	
	/**
	 * Fixed id carried by every conclusion this check produces, so CombinedConclusion.findById can
	 * locate the conclusion by this value.
	 */
	public static final String ID = "Certificate/ExtensionsOK";
	
	
	private final X509CertificateHolder certificate;
	
	public CertificateExtensionsCheck(final X509CertificateHolder certificate) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(certificate);
		
		this.certificate = certificate;
	}

	@Override
	public Conclusion verify() {
		SimpleConclusion conclusion = null;

		// The conclusion is VALID whenever getExtensions returns normally. If it throws, the
		// finally block logs "<null>" and the exception propagates to the caller.
		try {
			certificate.getExtensions();
			
			conclusion = new SimpleConclusion(ID, ResultMinor.ON_ALL_DOCUMENTS, VerificationResult2.VALID, "The extensions of the certificate are valid.");
		} finally {
			LOG.debug(conclusion != null ? conclusion.toString() : "<null>");
		}
		
		return conclusion;
	}

	@Override
	public String getId() {
		return ID;
	}
}
