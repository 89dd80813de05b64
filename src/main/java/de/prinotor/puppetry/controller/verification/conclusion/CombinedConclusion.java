/*
 * Aggregates child conclusions into one verdict. addConclusion files each child under the major
 * result it reports when added. Every getter then calls combine, which builds a SimpleConclusion
 * from the worst group present, ranking INVALID before INCONCLUSIVE before VALID. Nothing is
 * cached, so the getters reflect every child added so far. findById searches the children and
 * descends into nested CombinedConclusion instances.
 */
package de.prinotor.puppetry.controller.verification.conclusion;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.verification.VerificationResult2;
import de.prinotor.puppetry.controller.verification.ResultMajor;
import de.prinotor.puppetry.controller.verification.ResultMinor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.helpers.MessageFormatter;

public class CombinedConclusion implements Conclusion {
	
	/**
	 * Must be non-null; it becomes the id of the combined result whenever at least one child has
	 * been grouped.
	 */
	private final String conclusionId;
	
	/**
	 * A slf4j pattern whose "{}" placeholder is filled with the short name of the combined major
	 * result; a null pattern makes the message null.
	 */
	private final String resultMessage;
	
	public CombinedConclusion(final String conclusionId, final String resultMessage) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(conclusionId);
		
		this.conclusionId = conclusionId;
		this.resultMessage = resultMessage;
	}

	/**
	 * Field initializers run before the constructor body whatever their position, so the map
	 * exists before addConclusion is first called. Each list keeps its children in insertion
	 * order.
	 */
	private final Map<VerificationResult2, List<Conclusion>> conclusionsByResult = new HashMap<>();

	@Override
	public String getId() {
		return conclusionId;
	}

	@Override
	public ResultMajor getDetail() {
		return combine().getDetail();
	}

	@Override
	public ResultMinor getResultMinor() {
		return combine().getResultMinor();
	}

	@Override
	public VerificationResult2 getResultMajor() {
		return combine().getResultMajor();
	}
	
	@Override
	public String getResultMessage() {
		// Formats with the same major result that combine picks, so it matches the message combine
		// builds.
		return formatResultMessage(combine().getResultMajor());
	}
	
	private String formatResultMessage(final VerificationResult2 result) {
		return resultMessage != null ? MessageFormatter.format(resultMessage, result.getShortName()).getMessage() : null;
	}

	/**
	 * Example: children VALID, INVALID with minor A, then INVALID with minor B give INVALID with
	 * minor A. The INVALID group wins, and its first added child supplies the minor result. A key
	 * that is present always maps to a non-empty list, because addConclusion creates a list only
	 * when it adds to it.
	 */
	protected Conclusion combine() {
		final List<Conclusion> possibleConclusions = new ArrayList<>();
		final VerificationResult2 resultMajor;
		final String resultMessage;
		
		if (conclusionsByResult.containsKey(VerificationResult2.INVALID)) {
			possibleConclusions.addAll(conclusionsByResult.get(VerificationResult2.INVALID));
			resultMajor = VerificationResult2.INVALID;
			resultMessage = formatResultMessage(resultMajor);
		} else if (conclusionsByResult.containsKey(VerificationResult2.INCONCLUSIVE)) {
			possibleConclusions.addAll(conclusionsByResult.get(VerificationResult2.INCONCLUSIVE));
			resultMajor = VerificationResult2.INCONCLUSIVE;
			resultMessage = formatResultMessage(resultMajor);
		} else if (conclusionsByResult.containsKey(VerificationResult2.VALID)) {
			possibleConclusions.addAll(conclusionsByResult.get(VerificationResult2.VALID));
			resultMajor = VerificationResult2.VALID;
			resultMessage = formatResultMessage(resultMajor);
		} else {
			// Reached only when no child reported INVALID, INCONCLUSIVE or VALID, for example when
			// no child was added; the result then defaults to INVALID.
			resultMajor = VerificationResult2.INVALID;
			resultMessage = null;
		}
		
		
		if (possibleConclusions.size() > 0) {
			final Conclusion conclusion = possibleConclusions.get(0);
			return new SimpleConclusion(getId(), conclusion.getResultMinor(), resultMajor, resultMessage);
		} else {
			// This result uses a fixed id, GENERAL_ERROR and no message instead of this instance's
			// id and message.
			return new SimpleConclusion("UNKNOWN", ResultMinor.GENERAL_ERROR, resultMajor, null);
		}
	}
	
	public void addConclusion(final Conclusion conclusion) {
		// The key is read only once, so a child CombinedConclusion that later gains children stays
		// in the group it had when added. A null child throws NullPointerException here.
		final VerificationResult2 result = conclusion.getResultMajor();
		
		List<Conclusion> list = conclusionsByResult.get(result);
		
		if (list == null) {
			list = new ArrayList<>();
			conclusionsByResult.put(result, list);
		}
		
		list.add(conclusion);
	}
	
	/**
	 * Returns the first direct or nested child whose id equals the argument; this instance's own
	 * id is never compared. HashMap key order is unspecified, so when ids repeat across groups,
	 * which match is returned is not fixed.
	 */
	public Optional<Conclusion> findById(final String id) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(id);
		
		// recursively find conclusion by id
		for (final VerificationResult2 result: conclusionsByResult.keySet()) {
			for (final Conclusion conclusion: conclusionsByResult.get(result)) {
				if (id.equals(conclusion.getId())) {
					return Optional.of(conclusion);
				} else if (conclusion instanceof CombinedConclusion) {
					final Optional<Conclusion> optConclusion = ((CombinedConclusion)conclusion).findById(id);
					
					if (optConclusion.isPresent()) {
						return optConclusion;
					}
				}
			}
		}
		
		return Optional.empty();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Includes the mutable child map, so the hash code and equality change as children are
		// added. Do not add children to an instance while it is stored in a hash-based collection.
		result = prime * result + ((conclusionsByResult == null) ? 0 : conclusionsByResult.hashCode());
		result = prime * result + ((conclusionId == null) ? 0 : conclusionId.hashCode());
		result = prime * result + ((resultMessage == null) ? 0 : resultMessage.hashCode());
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
		CombinedConclusion other = (CombinedConclusion) obj;
		if (conclusionsByResult == null) {
			if (other.conclusionsByResult != null)
				return false;
		} else if (!conclusionsByResult.equals(other.conclusionsByResult))
			return false;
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
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CombinedConclusion [id=");
		builder.append(conclusionId);
		builder.append(", resultMessage=");
		builder.append(resultMessage);
		builder.append(", conclusionsByResult=");
		builder.append(conclusionsByResult);
		builder.append("]");
		return builder.toString();
	}


}
