/*
 * Mutable holder of one step outcome: a success flag with a message, and an optional comment. The
 * no-argument constructor and the setters let it be filled field by field, with success false
 * until set. The two-argument constructor covers a validator's result and leaves comment null.
 */
package de.prinotor.puppetry.domain.config.testcase.validation;

/**
 * One result of a test case step: the outcome of a validator with its message, or a tester's
 * comment (with its outcome) on the step.
 */
public class ValidationResult {

	private boolean success;
	private String message;
	private String comment;

	public ValidationResult() {
	}

	public ValidationResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
