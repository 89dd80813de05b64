package de.prinotor.puppetry.domain.config.testcase;

import de.prinotor.puppetry.domain.config.testcase.step.AuthenticationMechanismStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.CombineStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.ConnectTerminalStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.EjectCardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.FireEventStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.InfoStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.InsertCardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.OnStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.OnlineStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.RaiseServiceHookStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.SdsStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.SuppressEventsStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.UploadDataStepDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

/**
 * The definition of a test case as the test cases files hold it: its id, name and descriptions, the
 * state the system is put in before it starts, and its steps (each step type has its own element).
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

	private TestCaseState initialState = new TestCaseState();

	@XmlElementWrapper(name = "steps")
	@XmlElements({
			@XmlElement(name = "combine", type = CombineStepDefinition.class),
			@XmlElement(name = "info", type = InfoStepDefinition.class),
			@XmlElement(name = "uploadData", type = UploadDataStepDefinition.class),
			@XmlElement(name = "connectTerminal", type = ConnectTerminalStepDefinition.class),
			@XmlElement(name = "insertCard", type = InsertCardStepDefinition.class),
			@XmlElement(name = "ejectCard", type = EjectCardStepDefinition.class),
			@XmlElement(name = "fireEvent", type = FireEventStepDefinition.class),
			@XmlElement(name = "raiseServiceHook", type = RaiseServiceHookStepDefinition.class),
			@XmlElement(name = "authenticationMechanism", type = AuthenticationMechanismStepDefinition.class),
			@XmlElement(name = "onStatus", type = OnStatusStepDefinition.class),
			@XmlElement(name = "onlineStatus", type = OnlineStatusStepDefinition.class),
			@XmlElement(name = "suppressEvents", type = SuppressEventsStepDefinition.class),
			@XmlElement(name = "sdsStatus", type = SdsStatusStepDefinition.class) })
	private final List<TestCaseStepDefinition> steps = new ArrayList<>();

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

	public TestCaseState getInitialState() {
		return initialState;
	}

	public List<TestCaseStepDefinition> getSteps() {
		return steps;
	}
}
