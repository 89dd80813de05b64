/*
 * Common contract for a verification outcome: an id, a major result, a detail and minor result,
 * and a message. A default method converts any implementation to the OASIS DSS verification report
 * type.
 */
package de.prinotor.puppetry.controller.verification.conclusion;

import de.prinotor.puppetry.controller.verification.VerificationResult2;
import de.prinotor.puppetry.controller.verification.ResultMajor;
import de.prinotor.puppetry.controller.verification.ResultMinor;

import oasis.names.tc.dss._1_0.core.schema.InternationalStringType;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.VerificationResultType;

public interface Conclusion {

	/**
	 * Returns the id of the conclusion.
	 * 
	 * @return id of the conclusion.
	 */
	public String getId();

	/**
	 * Returns the major result.
	 * 
	 * @return major result
	 */
	public VerificationResult2 getResultMajor();

	/**
	 * Returns the detailed result.
	 * 
	 * @return detailed result
	 */
	public ResultMajor getDetail();

	/**
	 * Returns minor result.
	 * 
	 * @return minor result.
	 */
	public ResultMinor getResultMinor();

	/**
	 * Returns the resulting message.
	 * 
	 * @return result message
	 */
	public String getResultMessage();

	/**
	 * Returns a compliant {@link VerificationResultType} with the content in 'en'.
	 * 
	 * @return result type
	 */
	default public VerificationResultType toVerificationResultType() {
		VerificationResultType resultType = new VerificationResultType();

		// The major result is stored by its URI, and the message is wrapped as an international
		// string tagged "en"; a null major result throws here.
		resultType.setResultMajor(getResultMajor().getUri());
		resultType.setResultMessage(new InternationalStringType(getResultMessage(), "en"));

		return resultType;
	}

}
