/*
 * Binds the raiseServiceHook step element, which names a client by attribute and carries a service
 * hook as a child element. The client attribute is a reference string that ClientDataSourceAdapter
 * turns into a Client object. getClient fulfils ClientAware, so code can reach the step's client
 * without knowing its type.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.helper.datasource.ClientDataSourceAdapter;
import de.prinotor.puppetry.domain.resolver.ClientAware;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Raises the service hook at the client, in place of its hook for the same method.
 */
@XmlRootElement(name = "raiseServiceHook")
@XmlAccessorType(XmlAccessType.FIELD)
public class RaiseServiceHookStepDefinition extends TestCaseStepDefinition implements ClientAware {

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(ClientDataSourceAdapter.class)
	private Client client;

	/**
	 * With field access and no annotation, JAXB maps this field as a child element named
	 * serviceHook.
	 */
	private ServiceHook serviceHook;

	@Override
	public Client getClient() {
		return client;
	}

	public ServiceHook getServiceHook() {
		return serviceHook;
	}
}
