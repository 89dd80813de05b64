/*
 * Maps each answer mode to an optional ConError: ERFOLGSFALL holds none and every other constant
 * holds one. All three accessors derive their result from that single field, so success is
 * recognised by the missing error rather than by comparing constants.
 */
package de.prinotor.puppetry.domain.config.card.nfd;

import de.prinotor.puppetry.domain.config.connection.ConError;

import java.util.Optional;

/**
 * How the NFD and DPE services answer for a card: successfully or with a configured error.
 */
public enum Antwortverhalten {
	ERFOLGSFALL(null),
	E5000(ConError.E5000_CARD_ERRROR),
	E5003(ConError.E5003_INCONSISTENT_NFD),
	E5004(ConError.E5004_UNKONWN_NFD_VERSION),
	E5006(ConError.E5006_DECOMPRESSION_NFD),
	E5007(ConError.E5007_DECODE_NFD),
	E5012(ConError.E5012_ERASE_ERROR),
	E5013(ConError.E5013_NFD_TO_BIG),
	E5016(ConError.E5016_C2C_ERROR),
	E5018(ConError.E5018_NFD_SIGNATURE_ERROR),
	E5103(ConError.E5103_INCONSISTENT_DPE),
	E5104(ConError.E5104_UNKNOWN_DPE_VERSION),
	E5106(ConError.E5106_DECOMPRESSION_DPE),
	E5107(ConError.E5107_DECODE_DPE),
	E5112(ConError.E5112_ERASE_DPE);

	private final ConError conError;

	Antwortverhalten(ConError conError) {
		this.conError = conError;
	}

	/**
	 * The error code, 0 for success.
	 */
	public int getCode() {
		// ERFOLGSFALL has no error and yields 0, while E5000 yields whatever code its ConError
		// reports.
		return conError != null ? conError.getCode() : 0;
	}

	public String getMessage() {
		// An error with code c and text t gives "c t", and success gives the fixed label.
		return conError != null ? conError.getCode() + " " + conError.getErrorText() : "Erfolgsfall";
	}

	/**
	 * Empty exactly for ERFOLGSFALL, so callers can branch without a null check.
	 */
	public Optional<ConError> getOptConError() {
		return Optional.ofNullable(conError);
	}
}
