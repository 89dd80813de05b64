/*
 * Turns the combined outcome of its CombinedConclusion base into a DSS Result object or a status
 * name. Each public method calls combine once and reads major, minor and message from that single
 * conclusion, so the values it reports stay consistent with each other.
 */
package de.prinotor.puppetry.controller.verification;

import de.prinotor.puppetry.controller.verification.conclusion.Conclusion;
import de.prinotor.puppetry.controller.verification.conclusion.CombinedConclusion;

import oasis.names.tc.dss._1_0.core.schema.InternationalStringType;
import oasis.names.tc.dss._1_0.core.schema.Result;

public class VerificationResultMapper extends CombinedConclusion {

    public VerificationResultMapper() {
        super("VerificationResult",null);
    }

    @Override
    public Conclusion combine() {
        return super.combine();
    }

    public Result toDssResult() {
        Result result = new Result();
        Conclusion conclusion = this.combine();
        // The ResultMajor URI comes from getDetail, while getStatusName takes its status from
        // getResultMajor, so these two getters return different things.
        result.setResultMajor(conclusion.getDetail().getUri());
        result.setResultMinor(conclusion.getResultMinor().getUri());
        String message = conclusion.getResultMessage();
        if (message != null) {
            // A null message leaves ResultMessage unset; a present message is tagged with the
            // language code "de".
            result.setResultMessage(new InternationalStringType(message, "de"));
        }
        return result;
    }

    /**
     * SUCCESS together with ON_ALL_DOCUMENTS gives the combined result, VALID or INCONCLUSIVE.
     * Every other pair gives INVALID, including other SUCCESS minors such as
     * NOT_ALL_DOCUMENTS_REFERENCED.
     */
    public String getStatusName() {
        Conclusion conclusion = this.combine();
        ResultMajor resultMajor = conclusion.getDetail();
        ResultMinor resultMinor = conclusion.getResultMinor();
        String status;
        if (resultMajor == ResultMajor.SUCCESS) {
            if (resultMinor == ResultMinor.ON_ALL_DOCUMENTS) {
                status = conclusion.getResultMajor().name();
            } else {
                status = VerificationResult2.INVALID.name();
            }
        } else {
            // Any detail other than SUCCESS, such as REQUESTER_ERROR or INSUFFICIENT_INFORMATION,
            // maps to INVALID whatever its minor is.
            status = VerificationResult2.INVALID.name();
        }
        return status;
    }
}
