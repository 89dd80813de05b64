/*
 * Checks a CMS signer's digest algorithm and accepts only SHA-256, identified by its NIST object
 * identifier. Any other algorithm gives INVALID with an incorrect-signature minor result. The
 * outcome is logged at debug level.
 */
package de.prinotor.puppetry.controller.verification.conclusion.check;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.verification.VerificationResult2;
import de.prinotor.puppetry.controller.verification.ResultMinor;
import de.prinotor.puppetry.controller.verification.conclusion.Conclusion;
import de.prinotor.puppetry.controller.verification.conclusion.SimpleConclusion;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureFormatCheck implements Check {
	private static final Logger LOG = LoggerFactory.getLogger(SignatureFormatCheck.class);
	
	public static final String ID = "Signature/FormatOK";

	private final SignerInformation signerInformation;

	public SignatureFormatCheck(final SignerInformation signerInformation) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(signerInformation);

		this.signerInformation = signerInformation;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Conclusion verify() {
		SimpleConclusion conclusion = null;

		try {
			// Only the algorithm identifier is compared; any digest algorithm parameters are
			// ignored.
			ASN1ObjectIdentifier algorithm = signerInformation.getDigestAlgorithmID().getAlgorithm();

			// Any algorithm other than SHA-256 is rejected, for example SHA-1 or SHA-512.
			if (!NISTObjectIdentifiers.id_sha256.equals(algorithm)) {
				conclusion = new SimpleConclusion(ID, ResultMinor.INCORRECT_SIGNATURE, VerificationResult2.INVALID, "The signature's digest algorithm is not valid.");
			} else {
				conclusion = new SimpleConclusion(ID, ResultMinor.ON_ALL_DOCUMENTS, VerificationResult2.VALID, "The signature's digest algorithm is valid");
			}
		} finally {
			LOG.debug(conclusion != null ? conclusion.toString() : "<null>");
		}

		return conclusion;
	}
}
