/*
 * Migrates older configuration files, one enum constant per step. Each step names the JAXB class
 * that a file of its source version is read as, plus its source and target version strings.
 * apply(File) reads the file with readAs and passes the result to the constant's own apply, which
 * may read the same file again as another class. Both steps turn the version 4 single file into
 * version 5 data: one builds the split configuration and the other the runtime data, so both run
 * on the same file.
 */
package de.prinotor.puppetry.controller.config;

import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.VersionInfo;
import de.prinotor.puppetry.controller.config.migration.domain.v4.Client;
import de.prinotor.puppetry.controller.config.migration.domain.v4.PuppetryConfig;
import de.prinotor.puppetry.controller.config.migration.domain.v4.Terminal;
import de.prinotor.puppetry.controller.filter.NamespaceFilter;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.MainConfig;
import de.prinotor.puppetry.domain.config.RuntimeClientConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.config.RuntimeTerminalConfig;
import de.prinotor.puppetry.domain.config.TestData;
import de.prinotor.puppetry.domain.config.testcase.TestCases;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import lombok.SneakyThrows;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The steps that migrate a configuration file of an older version. A step applies to files of
 * its configuration class and version and yields the data of its target version.
 */
public enum ConfigMigrationStep {

	/**
	 * The single-file configuration (version 4) becomes the split configuration: main config
	 * (connector, key material), the environment test data (clients, client systems, cards) and the
	 * TB-Auth configuration.
	 */
	SPLIT_CONFIG(PuppetryConfig.class, "4", "5") {
		@Override
		public Object apply(Object data, File file) {
			// The cast throws ClassCastException for any other class; apply(File) always supplies
			// a PuppetryConfig here.
			PuppetryConfig config = (PuppetryConfig) data;
			MainConfig mainConfig = new MainConfig();
			mainConfig.setConnectorConfig(config.getConnectorConfig());
			mainConfig.setAuthenticationStore(config.getAuthenticationStore());
			// the old root holds the environment's elements, so the file is read as test data
			TestData environment = readAs(file, TestData.class);
			// Marks the migrated test data with the current TestData version constant.
			environment.setVersion(TestData.VERSION_CONSTANT);
			Map<String, VersionInfo> versionInfo = new HashMap<>();
			// Only the old content version is carried over, under the environment key. The other
			// two values are empty strings, and no application gets an entry.
			versionInfo.put(ConfigurationManager.ENVIRONMENT_KEY, new VersionInfo("", config.getContentVersion(), ""));
			// The environment is passed as both the base and the licence's environment, so
			// allTestData lists it once. The empty lists and maps are mutable, because adding a
			// card for an application appends to them.
			return new SplitPuppetryConfig(mainConfig, environment, environment, new ArrayList<>(),
					new HashMap<Application, TestCases>(), new ArrayList<>(), new HashMap<Application, TestData>(),
					versionInfo, config.getTbAuthConfiguration());
		}
	},

	/**
	 * The runtime state of the single-file configuration (version 4) becomes the runtime data:
	 * active clients, their service hooks, connected terminals and the cards in their slots.
	 */
	SPLIT_CONFIG_RUNTIME(PuppetryConfig.class, "4", "5") {
		@Override
		public Object apply(Object data, File file) {
			PuppetryConfig config = (PuppetryConfig) data;
			RuntimeData runtimeData = new RuntimeData();
			for (Client client : config.getClients()) {
				// Each old client gets its runtime entry by id. Its active flag is copied and its
				// service hooks are added one by one.
				RuntimeClientConfig clientConfig = runtimeData.getOrAddClientById(client.getId());
				clientConfig.setActive(client.isActive());
				client.getServiceHooks().forEach(clientConfig::addServiceHook);
				for (Terminal terminal : client.getTerminals()) {
					RuntimeTerminalConfig terminalConfig = clientConfig.getOrAddTerminalById(terminal.getId());
					terminalConfig.setConnected(terminal.isConnected());
					// putAll copies every slot-to-card entry and overwrites a slot number the
					// runtime terminal already holds.
					terminalConfig.getCardBySlot().putAll(terminal.getCardBySlot());
				}
			}
			return runtimeData;
		}
	};

	private final Class<?> configClass;
	/**
	 * Version strings as compared against the files, e.g. "4" and "5" for both steps.
	 */
	private final String fromVersion;
	private final String toVersion;

	ConfigMigrationStep(Class<?> configClass, String fromVersion, String toVersion) {
		this.configClass = configClass;
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
	}

	public Class<?> getConfigClass() {
		return configClass;
	}

	public String getFromVersion() {
		return fromVersion;
	}

	public String getToVersion() {
		return toVersion;
	}

	/**
	 * Migrates the data read from the file of this step's version.
	 */
	public abstract Object apply(Object data, File file);

	/**
	 * Reads the file as this step's configuration class and migrates it.
	 */
	public Object apply(File file) {
		return apply(readAs(file, configClass), file);
	}

	/**
	 * Reads a configuration file as the given class whatever its root element, with its elements
	 * in the configuration namespace.
	 */
	@SneakyThrows
	static <T> T readAs(File file, Class<T> clazz) {
		// A new JAXB context is built per call. Passing clazz to unmarshal binds the root by
		// declared type, and the value of the returned JAXBElement is the result.
		Unmarshaller unmarshaller = JAXBContext.newInstance(clazz).createUnmarshaller();
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// Secure processing is switched on before the reader is wrapped, so it applies to every
		// parse through the filter.
		reader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		NamespaceFilter filter = new NamespaceFilter("http://testcase.defintion.ehex", true);
		filter.setParent(reader);
		// The stream is closed after unmarshalling, also on failure. Checked JAXB, SAX and I/O
		// exceptions leave the method undeclared through SneakyThrows.
		try (InputStream in = new FileInputStream(file)) {
			return unmarshaller.unmarshal(new SAXSource(filter, new InputSource(in)), clazz).getValue();
		}
	}
}
