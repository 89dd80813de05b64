/*
 * Collects the warnings a validator records, either under a dotted field path or for the whole
 * object, and renders them as text. The getters hand out the live collections, so a caller that
 * edits them changes this result.
 */
package de.prinotor.puppetry.domain.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The warnings a validation found: per field (keyed by the field's path) and for the object as a
 * whole.
 */
public class ValidationResult {

	/**
	 * A LinkedHashMap keeps fields in the order their first warning arrived, which fixes the line
	 * order of getWarningsAsString.
	 */
	private final Map<String, List<Warning>> fieldWarnings = new LinkedHashMap<>();
	private final List<Warning> warnings = new ArrayList<>();

	/**
	 * Adds a warning on a field; without a field the warning concerns the object as a whole.
	 */
	public void addWarning(String field, Warning warning) {
		if (field == null) {
			addWarning(warning);
		} else {
			fieldWarnings.computeIfAbsent(field, key -> new ArrayList<>()).add(warning);
		}
	}

	public void addWarning(Warning warning) {
		warnings.add(warning);
	}

	public boolean hasWarnings() {
		return !warnings.isEmpty() || !fieldWarnings.isEmpty();
	}

	/**
	 * The live map of field path to its warnings.
	 */
	public Map<String, List<Warning>> getFieldWarnings() {
		return fieldWarnings;
	}

	/**
	 * The live list of the warnings without a field.
	 */
	public List<Warning> getWarnings() {
		return warnings;
	}

	/**
	 * All warnings, one per line, field warnings as "field: kind: message".
	 */
	@JsonIgnore
	public String getWarningsAsString() {
		List<String> lines = new ArrayList<>();
		warnings.forEach(warning -> lines.add(warning.toString()));
		// Object-wide lines come first. For example, an EMPTY warning with message x on field a.b
		// gives the line "a.b: EMPTY: x".
		fieldWarnings.forEach((field, list) -> list.forEach(warning -> lines.add(field + ": " + warning)));
		return lines.stream().collect(Collectors.joining("\n"));
	}
}
