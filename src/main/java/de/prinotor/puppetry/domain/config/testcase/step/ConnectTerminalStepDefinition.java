package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.helper.datasource.ClientDataSourceAdapter;
import de.prinotor.puppetry.domain.helper.datasource.TerminalDataSourceAdapter;
import de.prinotor.puppetry.domain.resolver.ClientAware;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Connects the client's terminal (state true) or disconnects it.
 */
@XmlRootElement(name = "connectTerminal")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectTerminalStepDefinition extends TestCaseStepDefinition implements ClientAware {

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(ClientDataSourceAdapter.class)
	private Client client;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(TerminalDataSourceAdapter.class)
	private Terminal terminal;

	@XmlAttribute(required = true)
	private boolean state;

	@Override
	public Client getClient() {
		return client;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	public boolean isState() {
		return state;
	}
}
