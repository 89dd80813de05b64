/*
 * Maps a policy identifier named in a sign request to the settings it enforces. fromIdentifier
 * finds the policy by exact match, and applyTo writes that policy's signature type and revocation
 * flag onto the request.
 */
package de.prinotor.puppetry.signature.policy;

import de.prinotor.puppetry.controller.verification.SignatureType2;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;

/**
 * The signature policies a SignRequest may name in GenerateUnderSignaturePolicy. A known policy
 * fixes what the request's own options may leave open.
 */
public enum SignaturePolicy2 {

	/**
	 * Emergency data (NFDM): an XML signature that carries the revocation information of the
	 * signer certificate.
	 */
	NFDM("urn:dranovia:fa:sak:nfdm:r1:v1", SignatureType2.XML, true);

	private final String identifier;
	private final SignatureType2 signatureType;
	private final boolean includeRevocationInfo;

	SignaturePolicy2(String identifier, SignatureType2 signatureType, boolean includeRevocationInfo) {
		this.identifier = identifier;
		this.signatureType = signatureType;
		this.includeRevocationInfo = includeRevocationInfo;
	}

	/**
	 * @return the policy with this identifier, or null if the identifier is null or names no known
	 *         policy
	 */
	public static SignaturePolicy2 fromIdentifier(String identifier) {
		for (SignaturePolicy2 policy : values()) {
			// Calling equals on the stored identifier means a null argument does not throw; it
			// simply matches nothing.
			if (policy.identifier.equals(identifier)) {
				return policy;
			}
		}
		return null;
	}

	/**
	 * Sets the signature type and the revocation information the policy demands on the request.
	 */
	public void applyTo(SignRequest request) {
		// The policy's signature type overwrites whatever the request set; getOptionalInputs must
		// not return null here.
		request.getOptionalInputs().setSignatureType(signatureType.getUri());
		// The flags are ORed, so a policy can switch revocation info on but never off: a request
		// that asks for it keeps it even under a policy with false.
		request.setIncludeRevocationInfo(request.isIncludeRevocationInfo() || includeRevocationInfo);
	}
}
