/*
 * Verifies that a basic OCSP response is signed by one of the certificates embedded in it. No
 * embedded certificates gives INCONCLUSIVE. Successful verification with any of them gives VALID.
 * Failure with all of them gives INVALID with an incorrect-signature minor result. The outcome is
 * logged at debug level.
 */
package de.prinotor.puppetry.controller.verification.conclusion.check;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.verification.VerificationResult2;
import de.prinotor.puppetry.controller.verification.ResultMinor;
import de.prinotor.puppetry.controller.verification.conclusion.Conclusion;
import de.prinotor.puppetry.controller.verification.conclusion.SimpleConclusion;

import java.security.cert.CertificateException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcspSignatureCheck implements Check {
	private static final Logger LOG = LoggerFactory.getLogger(OcspSignatureCheck.class);
	
	public static final String ID = "Certificate/OCSP/SignatureOK";
	
	private final BasicOCSPResp response;
	
	public OcspSignatureCheck(final BasicOCSPResp response) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(response);
		
		this.response = response;
	}

	
	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Conclusion verify() {
		SimpleConclusion conclusion = null;

		try {
			final X509CertificateHolder[] certs = response.getCerts();

			// A missing or empty certificate list leaves nothing to verify against, so the result
			// is inconclusive rather than invalid.
			if (certs == null || certs.length == 0) {
				conclusion = new SimpleConclusion(ID, ResultMinor.ON_ALL_DOCUMENTS, VerificationResult2.INCONCLUSIVE, "The signature of the OCSP response cannot be verified.");
			} else if (isSignedByAnyOf(certs)) {
				conclusion = new SimpleConclusion(ID, ResultMinor.ON_ALL_DOCUMENTS, VerificationResult2.VALID, "The certificate status is valid.");
			} else {
				conclusion = new SimpleConclusion(ID, ResultMinor.INCORRECT_SIGNATURE, VerificationResult2.INVALID, "The signature of the OCSP response is not valid.");
			}
		} finally {
			LOG.debug(conclusion != null ? conclusion.toString() : "<null>");
		}
		
		return conclusion;
	}

	/**
	 * Tries each embedded certificate in order and stops at the first that verifies the signature.
	 * A certificate that cannot build a verifier, or that makes verification throw, is logged and
	 * skipped. The method returns false only after every certificate has failed.
	 */
	private boolean isSignedByAnyOf(final X509CertificateHolder[] certs) {
		for (final X509CertificateHolder cert : certs) {
			try {
				// A new verifier provider is built for each certificate, because the provider is
				// bound to that certificate's public key.
				if (response.isSignatureValid(new JcaContentVerifierProviderBuilder().build(cert))) {
					return true;
				}
			} catch (OperatorCreationException | CertificateException | OCSPException e) {
				LOG.debug("OCSP response signature could not be verified with certificate " + cert.getSubject(), e);
			}
		}
		return false;
	}

}
