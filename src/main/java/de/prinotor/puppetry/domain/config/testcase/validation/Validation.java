/*
 * Binds a step's validation element: two optional attributes saying what the tester must supply,
 * and any number of validator child elements kept in document order.
 */
package de.prinotor.puppetry.domain.config.testcase.validation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * How a test case step is checked: by its validators, and by the tester with a comment and a
 * number of uploaded files when these are required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Validation {

	@XmlAttribute
	private boolean commentRequired;

	/**
	 * Defaults to 0 when the attribute is absent, just as commentRequired defaults to false.
	 */
	@XmlAttribute
	private int uploadsRequired;

	/**
	 * Never null: it starts empty, and getValidators hands out this same list, not a copy.
	 */
	@XmlElement(name = "validator")
	private final List<Validator> validators = new ArrayList<>();

	public boolean getCommentRequired() {
		return commentRequired;
	}

	public int getUploadsRequired() {
		return uploadsRequired;
	}

	public List<Validator> getValidators() {
		return validators;
	}
}
