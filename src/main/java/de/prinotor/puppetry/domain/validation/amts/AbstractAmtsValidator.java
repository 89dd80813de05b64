/*
 * Gives each validator instance a single result that all its checks add to, so repeated validate
 * calls on one instance accumulate warnings.
 */
package de.prinotor.puppetry.domain.validation.amts;

import de.prinotor.puppetry.domain.validation.ValidationResult;

/**
 * Base of the validators of the medication plan data: the warnings are collected in
 * validationResult.
 *
 * @param <T> the validated type
 */
public abstract class AbstractAmtsValidator<T> {

	protected final ValidationResult validationResult = new ValidationResult();

	public abstract ValidationResult validate(T object);
}
