/*
 * Common base of every step element: each subclass brings its own root element, and this class
 * adds the descriptions, closing delay and validation that all steps share. XmlSeeAlso lists the
 * concrete subclasses so that a JAXB context built from this type also knows their elements. A new
 * step type must be listed there for such contexts to recognise it.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.testcase.validation.Validation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The definition of one step of a test case: what it does (the subclass, each with its own element),
 * its descriptions, how long to wait when it is closed, and how it is validated.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ CombineStepDefinition.class, InfoStepDefinition.class, UploadDataStepDefinition.class, ConnectTerminalStepDefinition.class,
		InsertCardStepDefinition.class, EjectCardStepDefinition.class, FireEventStepDefinition.class, RaiseServiceHookStepDefinition.class,
		AuthenticationMechanismStepDefinition.class, OnStatusStepDefinition.class, OnlineStatusStepDefinition.class,
		SuppressEventsStepDefinition.class, SdsStatusStepDefinition.class })
public abstract class TestCaseStepDefinition {

	// Unannotated fields bind as qualified child elements named after the field; each stays null
	// when its element is absent.
	private String shortDescription;
	private String description;

	/** milliseconds to wait when the step is closed, before the next one */
	@XmlAttribute
	private Long closingDelay;

	// Null when the step has no validation element, so callers must check before reading
	// validators.
	private Validation validation;

	public String getShortDescription() {
		return shortDescription;
	}

	public String getDescription() {
		return description;
	}

	public Long getClosingDelay() {
		return closingDelay;
	}

	public Validation getValidation() {
		return validation;
	}
}
