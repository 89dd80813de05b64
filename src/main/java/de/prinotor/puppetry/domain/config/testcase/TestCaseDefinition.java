package de.prinotor.puppetry.domain.config.testcase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The definition of a test case as the test cases files hold it: its id, name and descriptions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseDefinition {

	@XmlAttribute(name = "id", required = true)
	private String id;

	private String name;
	private String shortDescription;
	private String description;
	/** an optional test case need not be passed */
	private boolean optional;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getDescription() {
		return description;
	}

	public boolean isOptional() {
		return optional;
	}
}
