/*
 * Immutable holder for one verification outcome, created by the checks and by
 * CombinedConclusion.combine. All four values are fixed at construction. Only getDetail derives
 * anything: it asks the minor result for its major category. equals and hashCode cover all four
 * fields.
 */
package de.prinotor.puppetry.controller.verification.conclusion;

import de.prinotor.puppetry.controller.verification.VerificationResult2;
import de.prinotor.puppetry.controller.verification.ResultMajor;
import de.prinotor.puppetry.controller.verification.ResultMinor;

public class SimpleConclusion implements Conclusion {
	
	private final String conclusionId;
	
	private final ResultMinor resultMinor;
	
	private final VerificationResult2 resultMajor;
	
	private final String resultMessage;
	
	/**
	 * No argument is checked, so null values are stored as given and returned by the getters.
	 */
	public SimpleConclusion(final String conclusionId, final ResultMinor resultMinor, final VerificationResult2 resultMajor, final String resultMessage) {
		this.conclusionId = conclusionId;
		this.resultMinor = resultMinor;
		this.resultMajor = resultMajor;
		this.resultMessage = resultMessage;
	}


	@Override
	public String getId() {
		return conclusionId;
	}

	@Override
	public ResultMajor getDetail() {
		// Derived rather than stored, so the detail and the minor result always agree. Needs a
		// non-null minor result; otherwise it throws NullPointerException.
		return resultMinor.getMajor();
	}

	@Override
	public ResultMinor getResultMinor() {
		return resultMinor;
	}

	@Override
	public VerificationResult2 getResultMajor() {
		return resultMajor;
	}
	
	@Override
	public String getResultMessage() {
		return resultMessage;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((conclusionId == null) ? 0 : conclusionId.hashCode());
		result = prime * result + ((resultMessage == null) ? 0 : resultMessage.hashCode());
		result = prime * result + ((resultMajor == null) ? 0 : resultMajor.hashCode());
		result = prime * result + ((resultMinor == null) ? 0 : resultMinor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleConclusion other = (SimpleConclusion) obj;
		if (conclusionId == null) {
			if (other.conclusionId != null)
				return false;
		} else if (!conclusionId.equals(other.conclusionId))
			return false;
		if (resultMessage == null) {
			if (other.resultMessage != null)
				return false;
		} else if (!resultMessage.equals(other.resultMessage))
			return false;
		// Major and minor results are compared by reference, so equal values must be the same
		// instance, as enum constants are.
		if (resultMajor != other.resultMajor)
			return false;
		if (resultMinor != other.resultMinor)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SimpleConclusion [id=");
		builder.append(conclusionId);
		// These labels differ from the field names; keep that in mind when searching debug logs
		// that print these conclusions.
		builder.append(", verificationResultMinor=");
		builder.append(resultMinor);
		builder.append(", verificationDetailResultMajor=");
		builder.append(resultMajor);
		builder.append(", resultMessage=");
		builder.append(resultMessage);
		builder.append("]");
		return builder.toString();
	}
}
