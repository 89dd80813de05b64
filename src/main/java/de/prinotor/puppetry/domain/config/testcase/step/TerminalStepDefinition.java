/*
 * Base for steps aimed at one terminal of one client, both given as required reference attributes.
 * Being abstract and having no root element, it only lends these attributes and getters to each
 * subclass's element; getClient serves ClientAware.
 */
package de.prinotor.puppetry.domain.config.testcase.step;

import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.helper.datasource.ClientDataSourceAdapter;
import de.prinotor.puppetry.domain.helper.datasource.TerminalDataSourceAdapter;
import de.prinotor.puppetry.domain.resolver.ClientAware;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A step on a terminal of a client.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class TerminalStepDefinition extends TestCaseStepDefinition implements ClientAware {

	/**
	 * The adapters turn the ids into Client and Terminal objects, leaving null when they have no
	 * data source or the id is unknown.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(ClientDataSourceAdapter.class)
	private Client client;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(TerminalDataSourceAdapter.class)
	private Terminal terminal;

	@Override
	public Client getClient() {
		return client;
	}

	public Terminal getTerminal() {
		return terminal;
	}
}
