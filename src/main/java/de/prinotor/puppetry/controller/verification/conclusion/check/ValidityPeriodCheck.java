/*
 * Checks whether a given date lies within the certificate's validity period. A date before
 * notBefore or after notAfter gives INVALID with an incorrect-signature minor result; any other
 * date gives VALID. The outcome is logged at debug level.
 */
package de.prinotor.puppetry.controller.verification.conclusion.check;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.verification.VerificationResult2;
import de.prinotor.puppetry.controller.verification.ResultMinor;
import de.prinotor.puppetry.controller.verification.conclusion.Conclusion;
import de.prinotor.puppetry.controller.verification.conclusion.SimpleConclusion;

import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidityPeriodCheck implements Check {
	private static final Logger LOG = LoggerFactory.getLogger(ValidityPeriodCheck.class);

	public static final String ID = "Certificate/ValidityPeriodOK";

	private final X509CertificateHolder certificate;

	/**
	 * The instant to test, supplied by the caller; the check never reads the current time itself.
	 */
	private final Date date;

	public ValidityPeriodCheck(final X509CertificateHolder certificate, final Date date) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(certificate);
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(date);

		this.certificate = certificate;
		this.date = date;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Conclusion verify() {
		SimpleConclusion conclusion = null;

		try {
			final Date notBefore = certificate.getNotBefore();
			final Date notAfter = certificate.getNotAfter();

			// Date.before and Date.after are strict, so both bounds are inclusive: a date equal to
			// notBefore or notAfter counts as valid. A null bound leaves that side open.
			if (notBefore != null && date.before(notBefore)) {
				// Tested first, so if notAfter precedes notBefore and a date breaks both bounds,
				// the not-yet-valid message wins.
				conclusion = new SimpleConclusion(ID, ResultMinor.INCORRECT_SIGNATURE, VerificationResult2.INVALID, "The certificate is not yet valid.");
			} else if (notAfter != null && date.after(notAfter)) {
				conclusion = new SimpleConclusion(ID, ResultMinor.INCORRECT_SIGNATURE, VerificationResult2.INVALID, "The certificate is no longer valid.");
			} else {
				conclusion = new SimpleConclusion(ID, ResultMinor.ON_ALL_DOCUMENTS, VerificationResult2.VALID, "The validity period of the certificate is valid.");
			}
		} finally {
			LOG.debug(conclusion != null ? conclusion.toString() : "<null>");
		}

		return conclusion;
	}
}
