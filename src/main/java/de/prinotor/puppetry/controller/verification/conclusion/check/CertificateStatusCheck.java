/*
 * Derives a certificate-status conclusion from a basic OCSP response. It classifies every single
 * response and lets the worst class win. Any revoked entry gives INVALID. Otherwise, any entry
 * that is neither good nor revoked gives INCONCLUSIVE. Otherwise the result is VALID. The outcome
 * is logged at debug level.
 */
package de.prinotor.puppetry.controller.verification.conclusion.check;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.verification.VerificationResult2;
import de.prinotor.puppetry.controller.verification.ResultMinor;
import de.prinotor.puppetry.controller.verification.conclusion.Conclusion;
import de.prinotor.puppetry.controller.verification.conclusion.SimpleConclusion;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateStatusCheck implements Check {
	private static final Logger LOG = LoggerFactory.getLogger(CertificateStatusCheck.class);

	public static final String ID = "Certificate/StatusOK";

	private final X509CertificateHolder certificate;

	private final BasicOCSPResp ocspResponse;

	public CertificateStatusCheck(final X509CertificateHolder certificate, final BasicOCSPResp ocspResponse) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(certificate);
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(ocspResponse);

		this.certificate = certificate;
		this.ocspResponse = ocspResponse;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Conclusion verify() {
		SimpleConclusion conclusion = null;

		// If reading the responses throws, "<null>" is logged and the exception propagates.
		try {
			// check status
			int goodCount = 0;
			int revokedCount = 0;
			int otherCount = 0;

			// Every entry is counted, not only the first. With no entries, all counts stay zero
			// and the result is VALID.
			SingleResp[] responses = ocspResponse.getResponses();
			for (SingleResp resp : responses) {
				CertificateStatus certStatus = resp.getCertStatus();

				// Compared by reference against the GOOD constant; any status that is neither this
				// constant nor a RevokedStatus falls into the third counter.
				if (certStatus == CertificateStatus.GOOD) {
					goodCount++;
				} else if (certStatus instanceof RevokedStatus) {
					revokedCount++;
				} else {
					otherCount++;
				}
			}

			// Order matters: revocation outranks an unknown status, so one revoked entry and two
			// unknown entries give INVALID with INCORRECT_SIGNATURE.
			if (revokedCount > 0) {
				conclusion = new SimpleConclusion(ID, ResultMinor.INCORRECT_SIGNATURE, VerificationResult2.INVALID, "The certificate has been revoked.");
			} else if (otherCount > 0) {
				conclusion = new SimpleConclusion(ID, ResultMinor.ON_ALL_DOCUMENTS, VerificationResult2.INCONCLUSIVE, "The certificate is unknown.");
			} else {
				conclusion = new SimpleConclusion(ID, ResultMinor.ON_ALL_DOCUMENTS, VerificationResult2.VALID, "The certificate status is valid.");
			}
		} finally {
			LOG.debug(conclusion != null ? conclusion.toString() : "<null>");
		}

		return conclusion;
	}

}
