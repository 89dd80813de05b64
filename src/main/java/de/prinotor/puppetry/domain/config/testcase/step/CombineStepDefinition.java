package de.prinotor.puppetry.domain.config.testcase.step;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * Runs its sub-steps, in order, as one step.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CombineStepDefinition extends TestCaseStepDefinition {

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

	public List<TestCaseStepDefinition> getSteps() {
		return steps;
	}
}
